/*
 * Applies inbound gateway messages, grouped by access point id, and collects their label statuses
 * for the next step. For each access point that still exists, it logs every message, gathers label
 * statuses, processes any config and status contracts, and chooses between an NTP check and
 * re-initialization. It returns the gathered statuses per access point, or queues an outbound
 * linker job when an access point sent none and requireLaunch allows it. update runs in its own
 * transaction through retryInterceptor, and recover puts every message back on the inbound queue.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.inbound;

import com.obvetia.aims.core.entity.embeddable.EndDeviceStatus;
import com.obvetia.aims.core.infrastructure.Recoverable;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointStatusUpdater;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.service.repository.projection.StatusUpdateAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.messaging.InboundLinkerJobMessage;
import com.obvetia.aims.core.obvetia.service.SGatewayService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class SGatewayStatusUpdater implements AccessPointStatusUpdater<SGateway>, Recoverable<Map<Long, List<EndDeviceStatus>>> {

    @Autowired private SGatewayService service;
    @Autowired private JobMessageQueue jobMessageQueue;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this work commits or rolls back on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public Map<Long, List<EndDeviceStatus>> update(Object message) {

        Map<Long, List<EndDeviceStatus>> endDeviceStatusMap = new ConcurrentHashMap<>();
        // Unchecked cast: message is expected to be the map built by transformStream, keyed by
        // access point id.
        Map<Long, List<InboundLinkerJobMessage>> jobMessagesMap = (Map<Long, List<InboundLinkerJobMessage>>) message;

        // Ids with no matching access point are skipped entirely, their label statuses included.
        jobMessagesMap.forEach((accessPointId, jobMessages) ->
            Optional.ofNullable(service.getById(accessPointId, StatusUpdateAccessPoint.class))
                    .ifPresent(statusUpdateAccessPoint -> {

                        List<EndDeviceStatus> endDeviceStatuses = new ArrayList<>();
                        // Shared across this access point's messages: once one message runs
                        // initialize and it returns true, later reboot flags in the same batch get
                        // only the NTP check.
                        AtomicBoolean isInit = new AtomicBoolean();

                        jobMessages.forEach(jobMessage -> {

                            log.info("AccessPoint=[id={}, macAddress={}, ipAddress={}], {}",
                                    accessPointId, statusUpdateAccessPoint.getMacAddress(), statusUpdateAccessPoint.getIpAddress(), jobMessage);

                            endDeviceStatuses.addAll(jobMessage.getSLabelStatuses());

                            Optional.ofNullable(jobMessage.getGwConfig())
                                    .ifPresent(configContract -> service.processAccessPointConfigContract(accessPointId, configContract));

                            Optional.ofNullable(jobMessage.getGwStatus()).ifPresent(statusContract -> {

                                // The contract is processed before the decision below, whose
                                // condition groups as (reboot != 1 && already initialized) ||
                                // isInit; for example, reboot=1 on an initialized gateway triggers
                                // initialization unless an earlier message in this batch already
                                // did it.
                                service.processAccessPointStatusContract(accessPointId, statusUpdateAccessPoint.getStationId(), statusContract);

                                // Initialized and not rebooted (or just initialized): only check NTP; otherwise initialize
                                if (statusContract.getReboot() != 1 && statusUpdateAccessPoint.isInit() || isInit.get()) {

                                    if (statusContract.getNtp() != 1) {
                                        log.warn("NTP is not working: AccessPoint=[id={}, macAddress={}, ipAddress={}]",
                                                accessPointId, statusUpdateAccessPoint.getMacAddress(), statusUpdateAccessPoint.getIpAddress());
                                    }

                                } else {

                                    // The stored init flag is cleared before initialize runs, and
                                    // isInit keeps the boolean that initialize returns.
                                    service.setInitById(accessPointId, false);
                                    isInit.set(service.initialize(jobMessage));
                                }
                            });
                        });

                        // Statuses are merged into any list already stored for this id; with no
                        // statuses, an outbound launch is queued only when requireLaunch returns
                        // true.
                        if (!endDeviceStatuses.isEmpty()) {
                            endDeviceStatusMap.compute(accessPointId, (key, value) -> addStatuses(value, endDeviceStatuses));

                        } else if (service.requireLaunch(accessPointId)) {

            jobMessageQueue.registerMessage(BatchProperties.JobName.OUTBOUNDLINKERJOB, accessPointId);
                        }
                    })
        );

        return endDeviceStatusMap;
    }

    /**
     * Used from compute: creates the list when the id has no entry yet, otherwise appends to the
     * stored list in place and returns it.
     */
    private List<EndDeviceStatus> addStatuses(List<EndDeviceStatus> statuses, List<EndDeviceStatus> addStatuses) {
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
        statuses.addAll(addStatuses);

        return statuses;
    }

    /**
     * Re-queues each message from the first argument, the map given to update, as an inbound job
     * message so it can be processed again, and returns null instead of a status map.
     */
    @Override
    public Map<Long, List<EndDeviceStatus>> recover(Object[] args, Throwable cause) {

        Map<Long, List<InboundLinkerJobMessage>> jobMessageMap = (Map<Long, List<InboundLinkerJobMessage>>) args[0];

        jobMessageMap.values().forEach(jobMessages -> jobMessages.forEach(jobMessage -> {

            log.warn("Recovering InboundLinkerJobMessage={}", jobMessage);
            jobMessageQueue.registerMessage(BatchProperties.JobName.INBOUNDLINKERJOB, jobMessage);
        }));

        return null;
    }
}
