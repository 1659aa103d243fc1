/*
 * Declares the operations on end devices. These include state changes with optional version
 * checks, assignment to or removal from an access point, timeout processing over a set of content
 * ids, and removal by station, state or code. Lookups go by MAC address, code or access point,
 * optionally scoped to a station code. The paged queries can filter by state and a status update
 * time window.
 */
package com.obvetia.aims.core.service;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.service.repository.projection.TimeoutEndDevice;
import com.obvetia.aims.core.service.repository.projection.WhiteListEndDevice;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface EndDeviceService<T extends EndDevice> extends AimsCoreService<T>{

    void processState(T entity);

    void processTimeout(long id, Set<Long> contentIdIn, Date lastUpdateTime, Date deadline);

    void removeByStationId(long stationId);

    void removeByStationIdAndState(long stationId, EndDevice.EndDeviceState state);

    void unassign(long id);

    int setAccessPointById(long id, AccessPoint accessPoint);

    int setAccessPointByAccessPointId(long accessPointId, AccessPoint accessPoint);

    /**
     * version is a varargs parameter, so callers may leave it out or pass one or more values.
     */
    int setStateById(long id, EndDevice.EndDeviceState state, long... version);

    int setStateAndStatusUpdateTimeAndMessageTypeAndAccessPointById(long endDeviceId, EndDevice.EndDeviceState state, OffsetDateTime statusUpdateTime, AimsCoreMessage.MessageType messageType, AccessPoint accessPoint);

    long removeByCodeAndState(String code, EndDevice.EndDeviceState state);

    TimeoutEndDevice getTimeoutEndDeviceById(long id);

    /**
     * Turns a white-list projection of an end device into the element stored on a station's white
     * list, stamped with the given update time.
     */
    StationWhiteListElement toStationWhiteListElement(WhiteListEndDevice endDevice, Date whiteListUpdateTime);

    T getByMacAddress(String macAddress);

    <S> S getByMacAddress(String macAddress, Class<S> type);

    T getByCodeAndAccessPointCode(Optional<String> optStationCode, String code, String accessPointCode);

    T getByMacAddress(Optional<String> optStationCode, String macAddress);

    <S> Collection<S> getByStationIdAndStateNot(long stationId, EndDevice.EndDeviceState state, Class<S> type);

    Page<T> getByAccessPointId(long accessPointId, Pageable pageable);

    Page<T> getByAccessPointIdAndStateIn(long accessPointId, Collection<AimsCoreEntity.State> state, Pageable pageable);

    /**
     * Both time bounds are Optional<Long>, so either end of the status-update window may be left
     * open.
     */
    Page<T> getByStateInAndStatusUpdateTimeBetween(Collection<AimsCoreEntity.State> state, Optional<Long> statusUpdateTimeFrom, Optional<Long> statusUpdateTimeTo, Optional<List<Long>> stationIds, Pageable pageable);
}
