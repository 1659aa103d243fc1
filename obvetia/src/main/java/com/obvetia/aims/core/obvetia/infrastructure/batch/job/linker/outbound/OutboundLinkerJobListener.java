/*
 * Keeps the set of access point ids under the execution context key "message" in step with launch
 * state around each outbound linker run. beforeJob narrows that set to the ids the access point
 * service reports as launchable. afterJob calls processLaunchedByIdIn with false for the same set,
 * then registers every access point that still has queued generation content as a new outbound
 * linker message. Both setters must be called before a job runs, because the service and the queue
 * are used without null checks.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.batch.BatchJobListener;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.repository.projection.AccessPointId;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.lang.NonNull;

public class OutboundLinkerJobListener extends BatchJobListener {

    private static final Logger log = LoggerFactory.getLogger(OutboundLinkerJobListener.class);
    private AccessPointService<? extends AccessPoint> accessPointService;
    private GenerationContentMessageQueue generationContentMessageQueue;

    @SuppressWarnings("unchecked")
    @Override
    public void beforeJob(@NonNull final JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        // A missing entry becomes an empty set, so the put below always stores a set and afterJob
        // reads a set rather than null. Example: ids {3, 8} where only 8 is launchable leave {8}
        // in the context.
        Set<Long> accessPointIds = Optional.ofNullable((Set<Long>) jobExecution.getExecutionContext().get("message")).orElse(Collections.emptySet());
        jobExecution.getExecutionContext().put("message", accessPointIds.stream()
                .filter(accessPointId -> accessPointService.isLaunchable(accessPointId))
                .collect(Collectors.toSet()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterJob(final JobExecution jobExecution) {
        Set<Long> accessPointIds = (Set<Long>) jobExecution.getExecutionContext().get("message");
        // Uses exactly the ids that beforeJob kept, whatever happened to them during the run.
        accessPointService.processLaunchedByIdIn(accessPointIds, false);
        log.info("AfterJob: Remove AccessPointIds={}", accessPointIds);

        // Ids come from the generation content queue, not from the context, so any access point
        // whose content is still queued after this run is registered again; duplicate ids collapse
        // in the set.
        jobMessageQueue.registerMessages(
                BatchProperties.JobName.OUTBOUNDLINKERJOB,
                generationContentMessageQueue.getAllBy(AccessPointId.class)
                        .stream()
                        .map(AccessPointId::getAccessPointId)
                        .collect(Collectors.toSet()),
                true
        );
        // The parent listener's afterJob runs last, after this subclass has finished with the
        // context and the queues.
        super.afterJob(jobExecution);
    }

    public void setAccessPointService(final AccessPointService<? extends AccessPoint> accessPointService) {
        this.accessPointService = accessPointService;
    }

    public void setGenerationContentMessageQueue(final GenerationContentMessageQueue generationContentMessageQueue) {
        this.generationContentMessageQueue = generationContentMessageQueue;
    }
}
