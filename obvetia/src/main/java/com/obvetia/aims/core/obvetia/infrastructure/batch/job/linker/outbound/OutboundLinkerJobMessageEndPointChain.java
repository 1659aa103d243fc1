/*
 * Turns queued outbound linker job messages into job launches, and gives callers a way to wait
 * until an access point's run is over. A load sequence arriving on the load channel is passed,
 * together with this chain, to the message queue's loadMessages, which returns a map of the shape
 * transformStream builds. launchingGateway starts one job for the ids under true and removes the
 * messages under false. stopRunningJobExecutions polls the access point's launched counter until
 * it reaches zero or 30 seconds pass.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound;

import com.obvetia.aims.core.infrastructure.batch.BatchJobParameters;
import com.obvetia.aims.core.infrastructure.batch.job.linker.LinkerJobMessageEndPointChain;
import com.obvetia.aims.core.infrastructure.integration.JobMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.integration.annotation.ServiceActivator;

public class OutboundLinkerJobMessageEndPointChain extends LinkerJobMessageEndPointChain<Map<Boolean, Set<Long>>> {

    private static final Logger log = LoggerFactory.getLogger(OutboundLinkerJobMessageEndPointChain.class);

    @ServiceActivator(inputChannel = "outboundLinkerJobLoadChannel")
    public void launchingGateway(final OptionalLong loadSequence) {
        // An empty OptionalLong does nothing. Empty sets are skipped, so no job is launched and no
        // remove call is made for them.
        loadSequence.ifPresent(sequence ->
                jobMessageQueue.loadMessages(sequence, this).forEach((isLaunch, messages) -> {
                    if (!messages.isEmpty()) {
                        if (isLaunch) {
                            try {
                                // All launchable ids go into a single run whose parameters carry
                                // the load sequence and the id set; OutboundLinkerJobListener
                                // filters that set again in beforeJob.
                                jobLauncher.run(BatchJobParameters.builder()
                                        .addLoadSequence(sequence)
                                        .addMessage(messages)
                                        .toJobParameters());
                            } catch (final JobExecutionAlreadyRunningException e) {
                                // A run that is already executing is only logged; the ids are not
                                // registered again here.
                                log.error("", e);
                            }
                        } else {
                            // The false set holds JobMessage ids, not access point ids, so each
                            // queued message is removed by its own id.
                            messages.forEach(jobMessageQueue::removeMessage);
                        }
                    }
                })
        );
    }

    @Override
    public CompletableFuture<Void> stopRunningJobExecutions(long accessPointId) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        // Each call gets its own single-thread scheduler, which is shut down once the returned
        // future completes.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
                    // Polls at once and then every 3 seconds; a launched count of 0 completes the
                    // future. Example: launched is 1 at the first poll and 0 at the second, so the
                    // future completes after about 3 seconds.
                    if (accessPointService.getLaunchedById(accessPointId).getLaunched() == 0) {
                        completableFuture.complete(null);
                    } else
                        log.info("OutboundLinkerJob still running for AccessPoint=[id={}]", accessPointId);
                },
                0,
                3,
                TimeUnit.SECONDS
        );

        // The timeout completes the polled future itself so the polling task is always stopped
        return completableFuture.completeOnTimeout(null, 30, TimeUnit.SECONDS).whenComplete((result, exception) -> {
            // Runs on either outcome, and both outcomes complete with null, so callers cannot tell
            // a finished run from a timeout.
            scheduledFuture.cancel(true);
            scheduledExecutorService.shutdownNow();
        });
    }

    @Override
    public Map<Boolean, Set<Long>> transformStream(final Stream<JobMessage> messageStream) {
        // Key true collects access point ids to launch and key false collects message ids to
        // discard; the map is immutable but both HashSets are filled below.
        Map<Boolean, Set<Long>> jobMessagesMap = Map.of(true, new HashSet<>(), false, new HashSet<>());
        messageStream
                .collect(Collectors.groupingByConcurrent(jobMessage -> Long.parseLong(jobMessage.getMessage())))
                .forEach((accessPointId, messages) -> {
                    if (accessPointService.decideLaunch(accessPointId)) {
                        jobMessagesMap.get(true).add(accessPointId);
                    } else {
                        messages.forEach(message ->
                                jobMessagesMap.get(false).add(message.getId()));
                    }
                });

        return jobMessagesMap;
    }
}
