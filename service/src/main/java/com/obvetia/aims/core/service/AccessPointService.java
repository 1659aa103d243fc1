/*
 * Declares the operations on access points that the rest of the service layer relies on. These
 * cover launch counting and limits, auto channel selection requests stored on the owning station,
 * registration and unregistration, MAC and IP checks on incoming requests, and field updates. It
 * also declares the projection lookups that other jobs use. The generic type lets each concrete
 * access point kind reuse the same contract on top of the shared entity operations.
 */
package com.obvetia.aims.core.service;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.entity.messaging.LinkerJobMessage;
import com.obvetia.aims.core.service.repository.projection.DisconnectedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.Launched;
import com.obvetia.aims.core.service.repository.projection.LaunchedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.PreLaunchAccessPoint;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AccessPointService<T extends AccessPoint> extends AimsCoreService<T> {

    void configureMaxLaunch();

    /**
     * The implementation handles each id separately through processLaunchedById. checkMaxLaunch
     * chooses between the launched-true update, which also stamps the current time, and the
     * launched-false update.
     */
    void processLaunchedByIdIn(Iterable<Long> idIn, boolean checkMaxLaunch);

    void processLaunchedById(long id, boolean checkMaxLaunch);

    void reboot(T entity);

    void registerAcsRequest(long id);

    void removeActivationsByActivationsMacAddress(String activationsMacAddress);

    void unregister(long id);

    void unregister(Iterable<Id> accessPointIterable);

    boolean decideLaunch(long id);

    boolean filterAccessPoint(String code, String ipAddress);

    boolean initialize(LinkerJobMessage linkerJobMessage);

    boolean isLaunchable(long id);

    boolean requireLaunch(long id);

    int setInitById(long id, boolean init);

    int setInitByStationId(long stationId, boolean init);

    int setMaxLaunchById(long id, int maxLaunch);

    int setStateById(long id, AccessPoint.AccessPointState state);

    int setWhiteListFetchTypeByStationId(long stationId, Station.WhiteListFetchType whiteListFetchType);

    int setWhiteListFetchTypeById(long id, Station.WhiteListFetchType whiteListFetchType);

    Station.AcsState activateAcsRequest(long id);

    Station.AcsState removeAcsRequest(long id);

    /**
     * requestAcsState is a raw int that is compared with the getValue() of the AcsState constants.
     * The returned state is the one the access point should now report.
     */
    Station.AcsState processAutoChannelSelection(long id, Station.AcsState currentAcsState, int requestAcsState);

    Launched getLaunchedById(long id);

    LaunchedAccessPoint getLaunchedAccessPointById(long id);

    PreLaunchAccessPoint getPreLaunchAccessPointByCodeAndStateNot(String code, AccessPoint.AccessPointState accessPointState);

    <S> S getByIpAddress(String ipAddress, Class<S> classType);

    /**
     * The implementation checks for duplicates and attaches the station, but it does not save the
     * entity. Persisting the returned entity is left to the caller.
     */
    T register(T entity);

    Collection<Id> getIdByStationId(long stationId);

    Collection<LinkAccessPoint> getLinkAccessPointByStateIn(Iterable<AccessPoint.AccessPointState> states);

    Collection<LinkAccessPoint> getLinkAccessPointByStationIdAndStateIn(long stationId, Iterable<AccessPoint.AccessPointState> states);

    Page<T> getByStationId(long stationId, Pageable pageable);

    Stream<DisconnectedAccessPoint> getDisconnectedAccessPointByStateInAndLastConnectionDateBefore(Iterable<AccessPoint.AccessPointState> states, Date lastConnectionDate);
}
