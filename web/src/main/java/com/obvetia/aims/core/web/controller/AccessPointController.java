/*
 * Abstract REST controller for access points, mapped under /AccessPoints, that adds state filters,
 * a station lookup, reboot, register, unregister and an IP change by code to the shared endpoints
 * of AimsCoreController. Each handler passes its request values to the injected AccessPointService
 * and returns the result through the base class's model assembler. Paged results also go through
 * the base helper, which adds the X-Total-Count header. State names from the query string are
 * turned into AccessPointState values before the service call, and the class-level @Transactional
 * makes each handler run in a transaction.
 */
package com.obvetia.aims.core.web.controller;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.web.model.AccessPointModel;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@RequestMapping("/AccessPoints")
@Transactional
@SuppressWarnings("java:S6813")
public abstract class AccessPointController<T extends AccessPoint, M extends AccessPointModel> extends AimsCoreController<T, M> {

    private static final Logger log = LoggerFactory.getLogger(AccessPointController.class);

    /**
     * Spring matches this bean by its generic type T; the base class keeps its own private service
     * reference, so this subclass needs its own typed field for the access-point operations.
     */
    @SuppressWarnings("java:S6813")
    @Autowired
    private AccessPointService<T> service;


    @Override
    @GetMapping(path = "/{groupId:(?=.*[A-z])(?:.(?<!control))*}", params = "state") // see java.util.regex.Pattern. Positive lookahead plus a tweak
    @SuppressWarnings("java:S6857")
    public ResponseEntity<PagedModel<M>> getByGroupIdAndStateIn(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                                                                @PathVariable final String groupId,
                                                                @RequestParam final List<String> state,
                                                                final Pageable pageable) {
        // Each state string is converted against AccessPointState before the paged query runs.
        return getPagedResponseEntityWithHttpHeaders(service.getByGroupIdAndStateIn(optStationCode, groupId, AimsCoreEntity.State.toStates(state, AccessPoint.AccessPointState.class),
                pageable));
    }

    @Override
    @GetMapping(params = "state")
    public ResponseEntity<PagedModel<M>> getByStateIn(@RequestParam final List<String> state, @RequestParam final Optional<List<Long>> stationIds, final Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(service.getByStateIn(AimsCoreEntity.State.toStates(state, AccessPoint.AccessPointState.class), stationIds, pageable));
    }

    @SuppressWarnings("unused")
    @GetMapping(params = "stationId")
    public ResponseEntity<PagedModel<M>> getByStationId(@RequestParam Long stationId, final Pageable pageable) {
        // Pages every access point of one station, without a state filter.
        return getPagedResponseEntityWithHttpHeaders(service.getByStationId(stationId, pageable));
    }

    @SuppressWarnings("unused")
    @PutMapping(path = "/{id:\\d+}/reboot")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void reboot(@PathVariable long id) {
        // The entity is loaded by id first and then handed to reboot; the response is 202 Accepted
        // with no body.
        service.reboot(service.getById(id));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public M register(@RequestBody final T accessPoint) {
        // The saved entity that register returns is assembled into the model that goes back with
        // status 201.
        return getModelAssemblerManager().toModel(service.register(accessPoint));
    }

    @DeleteMapping("/{id}")
    public void unregister(@PathVariable long id) {
        service.unregister(id);
    }

    @PutMapping(params = "code")
    public void updateByCode(@RequestParam final String code, @RequestBody final T accessPoint) {
        // A null IP makes Assert throw IllegalArgumentException, which ControllerExceptionHandler
        // turns into 400.
        Assert.notNull(accessPoint.getIpAddress(), "IpAddress property must not be null");
        // Lookups use the upper-cased code and load only the id projection; an unknown code does
        // nothing.
        Optional.ofNullable(service.getByCode(code.toUpperCase(), Id.class)).ifPresent(id -> {
            // The change goes ahead only when no access point already holds the new IP, including
            // this one, so sending its current IP also does nothing.
            if (service.getByIpAddress(accessPoint.getIpAddress(), Id.class) == null) {
                final T registeredAccessPoint = service.getById(id.getId());

                registeredAccessPoint.setIpAddress(accessPoint.getIpAddress());
                service.save(registeredAccessPoint);

                // The upper-cased code is logged under the macAddress label.
                log.info("IP address changed for AccessPoint=[id={}, macAddress={}, ipAddress={}]", id.getId(), code.toUpperCase(), accessPoint.getIpAddress());
            }
        });
    }
}
