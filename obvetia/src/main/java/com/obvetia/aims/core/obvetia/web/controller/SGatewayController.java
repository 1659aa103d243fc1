/*
 * Handles gateway requests beyond the inherited AccessPointController handling: pushing
 * configuration changes to a gateway, accepting picking status reports and serving a station white
 * list. An update loads the stored gateway through SGatewayService, merges the request body into
 * it, sends the configuration and saves only when the gateway reports success. Picking reports go
 * to SLabelService, and white-list reads answer 204 unless the stored list is newer than the
 * caller's copy.
 */
package com.obvetia.aims.core.obvetia.web.controller;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.service.repository.projection.WhiteListAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.infrastructure.contract.ResultContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;
import com.obvetia.aims.core.obvetia.service.SLabelService;
import com.obvetia.aims.core.obvetia.web.controller.request.PickingStatusRequest;
import com.obvetia.aims.core.obvetia.web.model.SGatewayModel;
import com.obvetia.aims.core.web.controller.AccessPointController;
import com.obvetia.aims.core.web.controller.response.WhiteListResponse;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

@RestController
@RequestMapping({"/SGateways", "/AccessPoints"})
@Transactional
public class SGatewayController extends AccessPointController<SGateway, SGatewayModel> {

    @Autowired
    private SGatewayService service;

    @Autowired
    private SLabelService sLabelService;

    @PutMapping("/{id:\\d+}")
    public ResponseEntity<Void> update(@PathVariable long id, @RequestBody SGateway updateSGateway) {
        SGateway sGateway = service.getById(id);
        sGateway.update(updateSGateway);
        // If the body carries an IP address, netmask or default gateway, POST_IPADDRESS is chosen;
        // otherwise POST_CONFIG is chosen. The body must carry a config, or the getConfig() calls
        // throw NullPointerException.
        SGateway.RequestInfo requestInfo =
                Stream.of(
                        updateSGateway.getConfig().getIp(),
                        updateSGateway.getConfig().getNetmask(),
                        updateSGateway.getConfig().getIpDefGw())
                        .anyMatch(Objects::nonNull)
                        ? SGateway.RequestInfo.AccessPoint.POST_IPADDRESS
                        : SGateway.RequestInfo.AccessPoint.POST_CONFIG;

        ResultContract resultContract = service.postConfiguration(sGateway, requestInfo);

        if (resultContract.isResult()) {
            // A successful result with the REBOOTING code also marks the gateway DISCONNECTED. Any
            // other successful code keeps its current state.
            if (resultContract.getResultCode() == SGateway.ResultCode.REBOOTING) {
                sGateway.setState(AccessPoint.AccessPointState.DISCONNECTED);
            }
            service.save(sGateway);
            return ResponseEntity.ok().build();
        } else {
            // Nothing is saved on failure. This unchecked exception also makes the class-level
            // transaction roll back, so the merged changes are not kept.
            throw new RestClientException("AccessPoint Configuration failed: AccessPoint=[id=" + id + "]. Please check the connection");
        }
    }

    @PostMapping("/{code:.+}/picking")
    public ResponseEntity<Void> savePickingStatusRequest(
            @PathVariable String code,
            @RequestBody PickingStatusRequest request) {
        sLabelService.processPickingStatuses(request.getPickingStatus());
        HttpHeaders headers = new HttpHeaders();
        // The header carries the current time in epoch milliseconds, the same unit getWhiteList
        // reads its updateTime parameter in.
        headers.set("X-Update-Time", Long.toString(new Date().getTime()));
        return new ResponseEntity<>(headers, HttpStatus.ACCEPTED);
    }

    @GetMapping(path = "/{code:.+}/whiteList")
    public ResponseEntity<WhiteListResponse> getWhiteList(
            @PathVariable String code,
            @RequestParam Optional<Long> updateTime
    ) {
        WhiteListAccessPoint whiteListAccessPoint = service.getByCode(code, WhiteListAccessPoint.class);
        // A gateway whose station white list is disabled or not yet initialized gets 204, whatever
        // updateTime says.
        if (!whiteListAccessPoint.isStationWhiteListEnabled() || !whiteListAccessPoint.isInit()) {
            return ResponseEntity.noContent().build();
        }
        Date requestUpdateTime = updateTime.isPresent() ? Date.from(Instant.ofEpochMilli(updateTime.get())) : null;
        // When updateTime is given, the answer is 204 unless the stored time is strictly later.
        // With a stored time of 1000 ms, a request of 1000 or 1500 gets 204 and one of 999 gets
        // the list. A missing stored time also gives 204.
        if (requestUpdateTime != null
                && (whiteListAccessPoint.getStationWhiteListUpdateTime() == null
                || !requestUpdateTime.before(whiteListAccessPoint.getStationWhiteListUpdateTime()))) {
            return ResponseEntity.noContent().build();
        }
        // When the caller sent no updateTime, a null requestUpdateTime reaches the service.
        return ResponseEntity.ok(service.generateWhiteListResponse(whiteListAccessPoint, requestUpdateTime));
    }
}
