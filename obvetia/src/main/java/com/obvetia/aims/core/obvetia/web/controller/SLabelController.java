/*
 * Adds label-specific endpoints to the inherited EndDeviceController handling: listing and
 * clearing alarms, alive-check and core control commands, status queries filtered by battery level
 * or channel RSSI, and picking report reads. Every handler hands the work to SLabelService. For
 * paged queries, the resulting page is wrapped with the inherited
 * getPagedResponseEntityWithHttpHeaders. Station scope comes from the optional X-Station-Code
 * header, and the state-filtered queries take their states as matrix variables.
 */
package com.obvetia.aims.core.obvetia.web.controller;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelButton;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.service.SLabelService;
import com.obvetia.aims.core.obvetia.web.controller.request.AliveCheckRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.CoreControlRequest;
import com.obvetia.aims.core.obvetia.web.model.SLabelModel;
import com.obvetia.aims.core.web.controller.EndDeviceController;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.MatrixVariable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/SLabels", "/EndDevices"})
@Transactional
public class SLabelController extends EndDeviceController<SLabel, SLabelModel> {

    @Autowired
    private SLabelService service;

    @GetMapping("/control/alarm")
    public ResponseEntity<PagedModel<SLabelModel>> getMultipleAlarms(
            @RequestHeader("X-Station-Code") Optional<String> optStationCode, Pageable pageable) {
        // Lists labels whose alarm status is ON. A missing X-Station-Code header arrives as an
        // empty Optional and is passed on unchanged.
        return getPagedResponseEntityWithHttpHeaders(service.getByAlarmStatus(optStationCode, SLabel.AlarmStatus.ON, pageable));
    }

    @PutMapping("/control/aliveCheck")
    public ResponseEntity<Void> controlAliveCheck(@RequestHeader("X-Station-Code") Optional<String> optStationCode,
                                                  @RequestBody(required = false) AliveCheckRequest request) {
        // A request without a body is treated as a default-constructed AliveCheckRequest, so the
        // service never receives null.
        service.controlAliveCheck(optStationCode, Optional.ofNullable(request).orElseGet(AliveCheckRequest::new));
        return ResponseEntity.accepted()
                .headers(httpHeaders -> httpHeaders.set("X-Update-Time", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                .build();
    }

    @PutMapping("/{id:\\d+}/control/alarm")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void clearAlarm(@PathVariable long id) {
        // Passes null as the index set, which is how the service is called when the path names no
        // indices.
        service.clearAlarm(id, null);
    }

    @PutMapping("/{id:\\d+}/control/alarm/{indices}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void clearAlarm(@PathVariable long id, @MatrixVariable List<String> indices) {
        // Each matrix value is parsed with Integer.valueOf and collected into a set, so the values
        // 2, 0, 2 become {0, 2}. A non-numeric value throws NumberFormatException before the
        // service is called.
        service.clearAlarm(id, indices.stream().map(Integer::valueOf).collect(Collectors.toSet()));
    }

    @PutMapping("/control")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void controlRequests(@RequestBody CoreControlRequest request) {
        service.processCoreControlRequest(request);
    }

    @GetMapping("/status/batteryLevel")
    public ResponseEntity<PagedModel<SLabelModel>> getByBatteryLevel(
            @RequestParam Optional<String> ge, @RequestParam Optional<String> le,
            @RequestParam Optional<List<Long>> stationIds, @RequestParam Optional<Long> accessPointId,
            Pageable pageable) {
        // The battery bounds ge and le stay strings and are both optional; the service parses and
        // compares them.
        return getPagedResponseEntityWithHttpHeaders(
                service.getByBatteryLevelBetween(ge, le, stationIds, accessPointId, pageable));
    }

    // This handler is mapped only when a channel parameter is present.
    @GetMapping(path = "/status/rssi", params = {"channel"})
    public ResponseEntity<PagedModel<SLabelModel>> getByChannelRssi(
            @RequestParam String channel, @RequestParam Optional<Integer> ge, @RequestParam Optional<Integer> le,
            @RequestParam Optional<List<Long>> stationIds, @RequestParam Optional<Long> accessPointId,
            Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(
                service.getByChannelRssiBetween(SLabelStatus.Channel.valueOf(channel.toUpperCase()), ge, le, stationIds, accessPointId, pageable));
    }

    @GetMapping("/{state}/status/batteryLevel")
    public ResponseEntity<PagedModel<SLabelModel>> getByStateInAndBatteryLevel(
            @MatrixVariable List<String> state, @RequestParam Optional<String> ge, @RequestParam Optional<String> le,
            @RequestParam Optional<List<Long>> stationIds, @RequestParam Optional<Long> accessPointId,
            Pageable pageable) {
        // State.toStates converts the state names from the matrix variable to EndDeviceState
        // values. The battery query then runs with that state filter.
        return getPagedResponseEntityWithHttpHeaders(
                service.getByStateInAndBatteryLevelBetween(AimsCoreEntity.State.toStates(state, EndDevice.EndDeviceState.class), ge, le, stationIds, accessPointId, pageable));
    }

    @GetMapping(path = "/{state}/status/rssi", params = {"channel"})
    public ResponseEntity<PagedModel<SLabelModel>> getByStateInAndChannelRssi(
            @MatrixVariable List<String> state, @RequestParam String channel,
            @RequestParam Optional<Integer> ge, @RequestParam Optional<Integer> le,
            @RequestParam Optional<List<Long>> stationIds, @RequestParam Optional<Long> accessPointId,
            Pageable pageable) {
        // Combines the state conversion of the battery query with the case-insensitive channel
        // lookup of the RSSI query.
        return getPagedResponseEntityWithHttpHeaders(
                service.getByStateInAndChannelRssiBetween(
                        AimsCoreEntity.State.toStates(state, EndDevice.EndDeviceState.class),
                        SLabelStatus.Channel.valueOf(channel.toUpperCase()), ge, le, stationIds, accessPointId, pageable));
    }

    @GetMapping("/picking")
    public ResponseEntity<Page<String>> getPickingReportByCode(@RequestHeader("X-Station-Code") Optional<String> optStationCode,
                                                               @RequestParam Optional<String> code,
                                                               Pageable pageable) {
        // Finds labels whose button mode is PICKING_REPORT, optionally narrowed by code and
        // station. Each label is then replaced by its picking status, which costs one extra
        // service call per label on the page.
        Page<String> pickingStatuses = service.getByButtonMode(SLabelButton.Mode.PICKING_REPORT, code, optStationCode, pageable)
                .map(sLabel -> service.getPickingStatusById(sLabel.getId()));
        // An empty page, including one past the last result, answers 204 instead of an empty 200
        // body.
        return pickingStatuses.isEmpty()
                ? ResponseEntity.noContent().build()
                : ResponseEntity.ok(pickingStatuses);
    }
}
