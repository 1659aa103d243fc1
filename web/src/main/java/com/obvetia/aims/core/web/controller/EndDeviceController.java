/*
 * Abstract REST controller for end devices, mapped under /EndDevices, that adds access-point,
 * code, MAC address, whitelist and status-time queries to the shared endpoints of
 * AimsCoreController. Device queries go to the injected EndDeviceService, while the whitelist
 * lookup goes to StationService. State names, whether they come from query parameters or from a
 * matrix variable, are converted to EndDeviceState values before the service call. Paged results
 * go through the base helper, which adds X-Total-Count.
 */
package com.obvetia.aims.core.web.controller;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.web.model.EndDeviceModel;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.MatrixVariable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("java:S6813")
@RequestMapping("/EndDevices")
@Transactional
public abstract class EndDeviceController<T extends EndDevice, M extends EndDeviceModel> extends AimsCoreController<T, M> {

    @SuppressWarnings("java:S6813")
    @Autowired
    private EndDeviceService<T> service;

    @SuppressWarnings("java:S6813")
    @Autowired
    private StationService stationService;


    @Override
    @GetMapping(path = "/{groupId:(?=.*[A-z])(?:.(?<!control))*}", params = "state") // see java.util.regex.Pattern. Positive lookahead plus a tweak
    @SuppressWarnings("java:S6857")
    public ResponseEntity<PagedModel<M>> getByGroupIdAndStateIn(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                                                                @PathVariable final String groupId,
                                                                @RequestParam final List<String> state,
                                                                final Pageable pageable) {
        // Needs both a group id and a state parameter; a group id with no state goes to the base
        // getByGroupId.
        return getPagedResponseEntityWithHttpHeaders(service.getByGroupIdAndStateIn(optStationCode, groupId, AimsCoreEntity.State.toStates(state, EndDevice.EndDeviceState.class), pageable));
    }

    @Override
    @GetMapping(params = {"state", "!accessPointId"})
    public ResponseEntity<PagedModel<M>> getByStateIn(@RequestParam final List<String> state, @RequestParam final Optional<List<Long>> stationIds, final Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(service.getByStateIn(AimsCoreEntity.State.toStates(state, EndDevice.EndDeviceState.class), stationIds, pageable));
    }

    @GetMapping(params = "accessPointId")
    public ResponseEntity<PagedModel<M>> getByAccessPointId(@RequestParam long accessPointId, @RequestParam("state") final Optional<List<String>> optStates, Pageable pageable) {
        // With state present the device list is also filtered by state; for example,
        // ?accessPointId=7 alone returns every device of access point 7.
        return getPagedResponseEntityWithHttpHeaders(optStates.isPresent() ?
                service.getByAccessPointIdAndStateIn(accessPointId, AimsCoreEntity.State.toStates(optStates.get(), EndDevice.EndDeviceState.class), pageable) :
                service.getByAccessPointId(accessPointId, pageable));
    }

    /**
     * A request with both code and accessPointCode maps here instead of to the base getByCode,
     * because its parameter condition is more specific.
     */
    @GetMapping(params = {"code", "accessPointCode"})
    public M getByCodeAndAccessPointCode(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                                         @RequestParam String code,
                                         @RequestParam String accessPointCode) {
        return getModelAssemblerManager().toModel(service.getByCodeAndAccessPointCode(optStationCode, code, accessPointCode));
    }

    @GetMapping(params = "macAddress")
    public M getByMacAddress(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode, @RequestParam String macAddress) {
        // Looks up one device by MAC address, with the optional station header passed along.
        return getModelAssemblerManager().toModel(service.getByMacAddress(optStationCode, macAddress));
    }

    /**
     * The .+ pattern keeps dots in the code segment as part of the code.
     */
    @GetMapping(path = "/{code:.+}/whiteList", params = "stationCode")
    public ResponseEntity<StationWhiteListElement> getWhiteListElementByCodeAndStationCode(@PathVariable String code, @RequestParam(defaultValue = "DEFAULT_STATION_CODE") String stationCode) {
        // The station is resolved by its code just to obtain the id that the whitelist query
        // needs.
        final Collection<StationWhiteListElement> whiteList = stationService.getWhiteListByIdAndWhiteListCode(stationService.getByCode(stationCode).getId(), code);
        // No whitelist entry gives 204 No Content; otherwise only the first entry is returned with
        // 200.
        return whiteList.isEmpty() ? ResponseEntity.noContent().build() : ResponseEntity.ok(whiteList.iterator().next());
    }

    @GetMapping("/{state}/status/updateTime")
    public ResponseEntity<PagedModel<M>> getByStateInAndUpdateTime(@MatrixVariable List<String> state,
                                                                   @RequestParam Optional<Long> ge, @RequestParam Optional<Long> le,
                                                                   @RequestParam final Optional<List<Long>> stationIds, final Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(service.getByStateInAndStatusUpdateTimeBetween(AimsCoreEntity.State.toStates(state, EndDevice.EndDeviceState.class), ge, le, stationIds, pageable));
    }

}
