/*
 * Works out which gateway an end device is attached to when a request message is processed. If the
 * device already names an access point, that gateway's station must match the device's. On a
 * mismatch the warning is logged and the device's access point is cleared. Otherwise, if the
 * device names no access point, a gateway is looked up by an activation for the device's MAC
 * address with handoff false. On a match, that activation's attribute, short address and update
 * time are copied onto the device. In both branches a station match yields an SGateway carrying
 * only the gateway id, and registers the generate-flagged content message ids against that
 * gateway. Without a match, null is returned.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.BatchProcessor;
import com.obvetia.aims.core.infrastructure.batch.job.processor.AccessPointProcessor;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.ProcessEndDevice;
import com.obvetia.aims.core.service.repository.projection.StationId;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayActivation;
import com.obvetia.aims.core.obvetia.service.SGatewayService;
import com.obvetia.aims.core.obvetia.service.SLabelService;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@BatchProcessor
public class SGatewayProcessor implements AccessPointProcessor<SGateway> {

    private static final Logger log = LoggerFactory.getLogger(SGatewayProcessor.class);

    @Autowired
    private SGatewayService service;

    @Autowired
    private SLabelService sLabelService;

    @Autowired
    private GenerationContentMessageQueue generationContentMessageQueue;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public SGateway process(RequestCoreMessage message) {
        // The device is looked up by the id in the message and used directly, so it must exist.
        ProcessEndDevice processEndDevice = sLabelService.getById(message.getEndDeviceMessage().getId(), ProcessEndDevice.class);

        SGateway sGateway = null;
        if (processEndDevice.getAccessPointId() != null) {
            // Only the station id projection is loaded for the comparison.
            long activatedStationId = service.getById(processEndDevice.getAccessPointId(), StationId.class).getStationId();
            if (activatedStationId != processEndDevice.getStationId()) {
                log.warn("Station mismatch: EndDevice=[id={}, stationId={}], Activated AccessPoint=[id={}, stationId={}]",
                        processEndDevice.getId(), processEndDevice.getStationId(),
                        processEndDevice.getAccessPointId(), activatedStationId);

                // Clearing the access point sends the next message for this device down the MAC
                // address lookup branch.
                sLabelService.setAccessPointById(processEndDevice.getId(), null);
            } else {
                sGateway = new SGateway();
                sGateway.setId(processEndDevice.getAccessPointId());
                // Only content messages flagged for generation are registered, and collecting into
                // a set merges duplicate ids.
                generationContentMessageQueue.registerMessages(
                        message.getContentMessages().stream()
                                .filter(ContentMessage::isGenerate)
                                .map(ContentMessage::getId)
                                .collect(Collectors.toSet()),
                        processEndDevice.getAccessPointId());
            }
        } else {
            // The lookup matches an activation for this MAC address whose handoff flag is false.
            Id id = service.getIdByActivationsMacAddressAndActivationsHandoffFalse(processEndDevice.getMacAddress());
            if (id != null) {
                long activatedStationId = service.getById(id.getId(), StationId.class).getStationId();
                // Unlike the branch above, a mismatch here only logs and leaves the device
                // unchanged.
                if (activatedStationId != processEndDevice.getStationId()) {
                    log.warn("Station mismatch: EndDevice=[id={}, stationId={}], Activated AccessPoint=[id={}, stationId={}]",
                            processEndDevice.getId(), processEndDevice.getStationId(),
                            id.getId(), activatedStationId);
                } else {
                    sGateway = new SGateway();
                    sGateway.setId(id.getId());
                    // This loads the activation record of this gateway for the device's MAC
                    // address, and its fields are read without a null check.
                    SGatewayActivation activation = service.getActivationsByIdAndActivationsMacAddress(id.getId(),
                            processEndDevice.getMacAddress());
                    sLabelService.setAttributeAndAccessPointIdAndShortAddressAndStatusUpdateTimeById(
                            processEndDevice.getId(),
                            activation.getAttribute(),
                            id.getId(),
                            activation.getShortAddress(),
                            OffsetDateTime.ofInstant(activation.getUpdateTime().toInstant(), ZoneId.systemDefault()));
                    generationContentMessageQueue.registerMessages(
                            message.getContentMessages().stream()
                                    .filter(ContentMessage::isGenerate)
                                    .map(ContentMessage::getId)
                                    .collect(Collectors.toSet()),
                            id.getId());
                }
            }
        }

        return sGateway;
    }

}
