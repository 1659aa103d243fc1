/*
 * Applies label statuses, grouped by access point id, to label records and then queues outbound
 * linker work. update skips access points that no longer exist, groups each one's statuses by
 * label MAC address and hands every group to SLabelService, collecting any access point ids it
 * returns. All input ids plus the returned ones are queued for the outbound job. recover turns the
 * failed input back into inbound job messages and accepts either a status list with its gateway or
 * the whole map.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.inbound;

import com.obvetia.aims.core.infrastructure.Recoverable;
import com.obvetia.aims.core.infrastructure.batch.job.linker.EndDeviceStatusUpdater;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.service.repository.projection.StationId;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.entity.messaging.InboundLinkerJobMessage;
import com.obvetia.aims.core.obvetia.service.SGatewayService;
import com.obvetia.aims.core.obvetia.service.SLabelService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class SLabelStatusUpdater implements EndDeviceStatusUpdater<SLabel>, Recoverable<Set<Long>> {

    @Autowired private SLabelService service;
    @Autowired private SGatewayService sGatewayService;
    @Autowired private JobMessageQueue jobMessageQueue;

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void update(Object message) {

        Map<Long, List<SLabelStatus>> statusesMap = (Map<Long, List<SLabelStatus>>) message;
        // Starts with every input id, including ones filtered out below as nonexistent, so the
        // outbound queue gets all of them.
        Set<Long> accessPointIds = new HashSet<>(statusesMap.keySet());

        // Statuses are grouped by MAC address, so repeated reports for one label reach
        // processSLabelStatuses together in one call; a null result adds no ids.
        statusesMap.entrySet().stream()
                .filter(statusMapEntrySet -> sGatewayService.existsById(statusMapEntrySet.getKey()))
                .forEach(statusMapEntrySet ->
                        statusMapEntrySet.getValue().stream()
                                .collect(Collectors.groupingByConcurrent(SLabelStatus::getMacAddress))
                                .entrySet().forEach(entrySet ->
                                    accessPointIds.addAll(Optional.ofNullable(service.processSLabelStatuses(entrySet, statusMapEntrySet.getKey()))
                                            .orElseGet(HashSet::new))
                                )
                );

        // Queued once, after every group is processed, with the combined id set.
        jobMessageQueue.registerMessages(BatchProperties.JobName.OUTBOUNDLINKERJOB, accessPointIds, true);

        // Empties the caller's map in place after its contents are processed and queued.
        statusesMap.clear();
    }

    @Override
    public Set<Long> recover(Object[] args, Throwable cause) {

        log.warn("Recovering operation: cause={}", cause.getMessage());

        // The first argument is either a status list, with the gateway as the second argument, or
        // the map that update receives.
        if (args[0] instanceof List) {
            List<SLabelStatus> sLabelStatuses = (List<SLabelStatus>) args[0];
            SGateway sGateway = (SGateway) args[1];

            InboundLinkerJobMessage jobMessage = new InboundLinkerJobMessage();

            // The station id comes from the gateway's loaded station.
            jobMessage.setStationId(sGateway.getStation().getId());
            jobMessage.setAccessPointId(sGateway.getId());
            jobMessage.setSLabelStatuses(sLabelStatuses);

            jobMessageQueue.registerMessage(BatchProperties.JobName.INBOUNDLINKERJOB, jobMessage);
            log.warn("Recovering operation: jobMessage={}", jobMessage);

        } else {
            // One inbound message is built per access point, with its station id looked up through
            // the StationId projection.
            Map<Long, List<SLabelStatus>> statusesMap = (Map<Long, List<SLabelStatus>>) args[0];
            statusesMap.forEach((accessPointId, statuses) -> {

                InboundLinkerJobMessage jobMessage = new InboundLinkerJobMessage();

                jobMessage.setStationId(sGatewayService.getById(accessPointId, StationId.class).getStationId());
                jobMessage.setAccessPointId(accessPointId);
                jobMessage.setSLabelStatuses(statuses);

                jobMessageQueue.registerMessage(BatchProperties.JobName.INBOUNDLINKERJOB, jobMessage);
                log.warn("Recovering operation: jobMessage={}", jobMessage);
            });
        }

        // Returns an empty set rather than null.
        return Collections.emptySet();
    }
}
