/*
 * Implements the access point contract over a repository. New registrations are checked for
 * duplicates and given a station, and requests are filtered by MAC address while the IP and last
 * connection date are refreshed. Launches are counted against a limit with a back-off window, and
 * auto channel selection requests are kept on the owning station. Per-id work goes through the
 * injected service bean rather than a direct call, so that bean's REQUIRES_NEW transaction and
 * retry interceptor wrap each step, and each id commits on its own. Launch updates pass the launch
 * count and version read beforehand, and versioned checks the result.
 */
package com.obvetia.aims.core.service.impl;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.property.RabbitMqProperties;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.service.repository.AccessPointRepository;
import com.obvetia.aims.core.service.repository.projection.DisconnectedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.FilterAccessPoint;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.Launched;
import com.obvetia.aims.core.service.repository.projection.LaunchedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.PreLaunchAccessPoint;
import com.obvetia.aims.core.service.repository.projection.StationId;

import jakarta.persistence.EntityExistsException;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * The class is abstract, so subclasses fix the access point type. Methods without their own
 * annotation run in the caller's transaction, or in a new one if there is none.
 */
@Transactional
public abstract class AccessPointServiceImpl<T extends AccessPoint> extends AimsCoreServiceImpl<T> implements AccessPointService<T> {

    private static final Logger log = LoggerFactory.getLogger(AccessPointServiceImpl.class);

    @Autowired
    private AccessPointRepository<T> repository;

    @Autowired
    private AccessPointService<? extends AccessPoint> service;

    @Autowired
    protected StationService stationService;

    @Autowired
    protected RabbitMqProperties rabbitMqProperties;

    /**
     * This field is read from the JVM system property server.type and falls back to SINGLE when
     * the property is absent. Only CENTRAL changes how register picks the station.
     */
    @Value("#{systemProperties['server.type']?: 'SINGLE'}")
    private Server.ServerType serverType;

    /**
     * Once this period has passed since launchedTime, isLaunchable allows a launch even when the
     * count has reached maxLaunch. Only the whole seconds of the duration are used.
     */
    @Value("${aims.core.accessPoint.launched.backOffPeriod}")
    private Duration launchedBackOffPeriod;

    @Override
    public void configureMaxLaunch() {
        // Without RabbitMQ each access point may launch once. With it enabled the limit is
        // Integer.MAX_VALUE, which in practice means no limit.
        int maxLaunch = !rabbitMqProperties.isEnabled() ? 1 : Integer.MAX_VALUE;
        // The try-with-resources block closes the repository stream. Only rows whose maxLaunch
        // differs from the target are rewritten, each in its own transaction through service.
        try (Stream<Id> stream = repository.findIdByMaxLaunchNot(maxLaunch)) {
            stream.filter(Objects::nonNull).forEach(id -> service.setMaxLaunchById(id.getId(), maxLaunch));
        }
    }

    @Override
    public void processLaunchedByIdIn(Iterable<Long> idIn, boolean checkMaxLaunch) {
        // The stream is sequential, and each id gets its own transaction. If one id throws, the
        // loop stops, but the ids already processed stay committed.
        StreamSupport.stream(idIn.spliterator(), false).forEach(id -> service.processLaunchedById(id, checkMaxLaunch));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void processLaunchedById(long id, boolean checkMaxLaunch) {
        LaunchedAccessPoint launchedAccessPoint = getById(id, LaunchedAccessPoint.class);
        // With checkMaxLaunch set, the launched-true update also records the current time as an
        // ISO-8601 offset string. Both branches pass the launch count and version just read, so
        // the update applies to that state of the row.
        if (checkMaxLaunch) {
            super.versioned(repository.updateLaunchedTrueById(launchedAccessPoint.getId(),
                    launchedAccessPoint.getLaunched(),
                    OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    launchedAccessPoint.getVersion()));
        } else {
            super.versioned(repository.updateLaunchedFalseById(launchedAccessPoint.getId(),
                    launchedAccessPoint.getLaunched(),
                    launchedAccessPoint.getVersion()));
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void registerAcsRequest(long id) {
        // The station is found through the StationId projection of the access point. Saving inside
        // this new transaction commits the request before processAutoChannelSelection calls
        // activateAcsRequest.
        Station station = stationService.getById(getById(id, StationId.class).getStationId());
        station.getAcsRequestList().registerRequest(id);
        stationService.save(station);
        log.info("Register AcsRequest: AccessPointId={}", id);
    }

    @Override
    public void removeActivationsByActivationsMacAddress(String macAddress) {
        repository.deleteActivationsByActivationsMacAddress(macAddress);
    }

    @Override
    public void unregister(Iterable<Id> accessPointIterable) {
        // This calls unregister(long) directly on this, so each id runs inside this method's
        // transaction rather than going through the service proxy.
        StreamSupport.stream(accessPointIterable.spliterator(), false).forEach(id -> unregister(id.getId()));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public boolean filterAccessPoint(String macAddress, String ipAddress) {
        FilterAccessPoint accessPoint = getByCode(macAddress, FilterAccessPoint.class);
        if (accessPoint != null) {
            // Every request from a known MAC address refreshes the last connection date, even when
            // the IP is unchanged.
            repository.updateLastConnectionDateById(accessPoint.getId(), new Date());
            // A missing stored IP counts as a change. The station's update time is moved forward
            // before the new IP is written, and the log still shows the old IP because the
            // projection was read earlier.
            if (accessPoint.getIpAddress() == null || !accessPoint.getIpAddress().equals(ipAddress)) {
                stationService.adjustLatestAccessPointsUpdateTime(service.getById(accessPoint.getId(), StationId.class).getStationId());
                repository.updateIpAddressById(accessPoint.getId(), ipAddress);
                log.info("IP address changed for AccessPoint(id={}, macAddress={}): FROM {} -> TO {}]", accessPoint.getId(), accessPoint.getMacAddress(), accessPoint.getIpAddress(), ipAddress);
            }
            return true;
        } else {
            // Insert a dash after every two characters of the MAC address for readability
            log.warn("Request from unregistered AccessPoint(ipAddress={}, macAddress={})", ipAddress, macAddress.replaceAll("(..)(?!$)", "$1-"));
            // For example, "a1b2c3" is logged as "a1-b2-c3", because the lookahead keeps a dash
            // off the last pair. Returning false marks the MAC address as unregistered.
            return false;
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public boolean isLaunchable(long id) {
        // The result stays false when no launch record exists for the id.
        boolean isLaunchable = false;
        LaunchedAccessPoint launchedAccessPoint = getLaunchedAccessPointById(id);
        if (launchedAccessPoint != null) {
            // A launch is allowed when the count is below the limit, or when the last launch is
            // older than the back-off. For example, with maxLaunch 1, launched 1, a 60 s back-off
            // and the last launch 90 s ago, only the second condition holds, so a launch is
            // attempted.
            if (launchedAccessPoint.getLaunched() < launchedAccessPoint.getMaxLaunch() ||
                    launchedAccessPoint.getLaunchedTime().isBefore(OffsetDateTime.now().minusSeconds(launchedBackOffPeriod.getSeconds()))) {
                // BooleanUtils.toBoolean(int) is true for any non-zero value, so a zero result
                // from versioned reports the access point as not launchable.
                isLaunchable = BooleanUtils.toBoolean(super.versioned(repository.updateLaunchedTrueById(launchedAccessPoint.getId(),
                        launchedAccessPoint.getLaunched(),
                        OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        launchedAccessPoint.getVersion())));
            }
        }
        log.info("AccessPoint(id={}) isLaunchable: {}", id, isLaunchable);
        return isLaunchable;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public Station.AcsState removeAcsRequest(long id) {
        Station station = stationService.getById(getById(id, StationId.class).getStationId());
        // The station is saved only when removeRequest reports that an entry was actually removed.
        if (station.getAcsRequestList().removeRequest(id)) {
            stationService.save(station);
            log.info("Remove AcsRequest: AccessPointId={}", id);
        }
        // NONE is returned whether or not a request was present.
        return Station.AcsState.NONE;
    }

    @Override
    public Station.AcsState processAutoChannelSelection(long id, Station.AcsState currentAcsState, int requestAcsState) {
        // If the request differs from the current state, REQUESTING registers and activates unless
        // the state is already ACTIVATED, and NONE removes the request. If the request equals the
        // current state, only REQUESTING re-runs activation. For example, current ACTIVATED with
        // request REQUESTING matches neither branch, so ACTIVATED is returned unchanged.
        if (currentAcsState.getValue() != requestAcsState) {
            if (currentAcsState != Station.AcsState.ACTIVATED && requestAcsState == Station.AcsState.REQUESTING.getValue()) {
                // Registration runs in its own new transaction, so the request is committed before
                // activateAcsRequest is called.
                service.registerAcsRequest(id);
                return service.activateAcsRequest(id);
            } else if (requestAcsState == Station.AcsState.NONE.getValue()) {
                return service.removeAcsRequest(id);
            }
        } else if (requestAcsState == Station.AcsState.REQUESTING.getValue()) {
            return service.activateAcsRequest(id);
        }
        return currentAcsState;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setInitById(long id, boolean init) {
        // REQUIRES_NEW commits this update on its own, apart from any transaction the caller has
        // open. The same applies to the max-launch and state setters below.
        return repository.updateInitById(id, init);
    }

    @Override
    public int setInitByStationId(long stationId, boolean init) {
        // Unlike setInitById, this station-wide update joins the caller's transaction.
        return repository.updateInitByStationId(stationId, init);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setMaxLaunchById(long id, int maxLaunch) {
        return repository.updateMaxLaunchById(id, maxLaunch);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setStateById(long id, AccessPoint.AccessPointState state) {
        return repository.updateStateById(id, state);
    }

    @Override
    public int setWhiteListFetchTypeByStationId(long stationId, Station.WhiteListFetchType whiteListFetchType) {
        return repository.updateWhiteListFetchTypeByStationId(stationId, whiteListFetchType);
    }

    @Override
    public int setWhiteListFetchTypeById(long id, Station.WhiteListFetchType whiteListFetchType) {
        return repository.updateWhiteListFetchTypeById(id, whiteListFetchType);
    }

    @Override
    public Launched getLaunchedById(long id) {
        return repository.findLaunchedById(id);
    }

    @Override
    public LaunchedAccessPoint getLaunchedAccessPointById(long id) {
        return repository.findLaunchedAccessPointById(id);
    }

    @Override
    public PreLaunchAccessPoint getPreLaunchAccessPointByCodeAndStateNot(String macAddress, AccessPoint.AccessPointState excludedState) {
        return repository.findPreLaunchAccessPointByCodeAndStateNot(macAddress, excludedState);
    }

    @Override
    public <S> S getByIpAddress(String ipAddress, Class<S> type) {
        return repository.findByIpAddress(ipAddress, type);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public T register(T entity) {
        // Outside CENTRAL mode every access point goes to the station with code
        // "DEFAULT_STATION_CODE". In CENTRAL mode the entity must name an existing station, and a
        // failed Assert.notNull throws IllegalArgumentException.
        Station station = stationService.getByCode("DEFAULT_STATION_CODE");
        if (serverType == Server.ServerType.CENTRAL) {
            Assert.notNull(entity.getStation(), "Station must not be null.");
            station = stationService.getByCode(entity.getStation().getCode());
            Assert.notNull(station, "Station cannot be found: [stationCode=" + entity.getStation().getCode() + "]");
        }
        Optional<String> optCode = Optional.ofNullable(entity.getCode());
        Optional<String> optIpAddress = Optional.ofNullable(entity.getIpAddress());
        T accessPoint;
        // The MAC code takes priority. The IP lookup is used only when the code is null, and it
        // also matches the port and the chosen station's code.
        if (optCode.isPresent()) {
            accessPoint = repository.findByCode(optCode.get());
        } else if (optIpAddress.isPresent()) {
            accessPoint = repository.findByIpAddressAndPortAndStationCode(optIpAddress.get(), entity.getPort(), station.getCode());
        } else {
            throw new IllegalArgumentException("Either IP address or MAC address must be present.");
        }
        // Any existing match, whether found by code or by IP, port and station, rejects the
        // registration.
        if (accessPoint != null) {
            throw new EntityExistsException("AccessPoint already registered: " + accessPoint);
        }
        // The entity is returned with its station set but is not saved here.
        entity.setStation(station);
        return entity;
    }

    @Override
    public Collection<Id> getIdByStationId(long stationId) {
        return repository.findIdByStationId(stationId);
    }

    @Override
    public Collection<LinkAccessPoint> getLinkAccessPointByStateIn(Iterable<AccessPoint.AccessPointState> states) {
        return repository.findLinkAccessPointByStateIn(states);
    }

    @Override
    public Collection<LinkAccessPoint> getLinkAccessPointByStationIdAndStateIn(long stationId, Iterable<AccessPoint.AccessPointState> states) {
        return repository.findLinkAccessPointByStationIdAndStateIn(stationId, states);
    }

    @Override
    public Stream<DisconnectedAccessPoint> getDisconnectedAccessPointByStateInAndLastConnectionDateBefore(Iterable<AccessPoint.AccessPointState> states, Date lastConnectionDate) {
        // The repository stream is returned as it is, so the caller is responsible for closing it.
        return repository.findDisconnectedAccessPointByStateInAndLastConnectionDateBefore(states, lastConnectionDate);
    }

    @Override
    public Page<T> getByStationId(long stationId, Pageable pageable) {
        return repository.findByStationId(stationId, pageable);
    }
}
