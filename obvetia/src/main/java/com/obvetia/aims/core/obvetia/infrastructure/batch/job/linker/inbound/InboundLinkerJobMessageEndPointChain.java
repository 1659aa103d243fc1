/*
 * Receives access point status contracts over HTTP and batches them into the inbound linker job.
 * queueInboundLinkerJobMessage replies at once, while parsing, filtering and queueing run on a
 * separate asynchronous task. launchingGateway later loads the queued messages for a load
 * sequence, grouped by access point id through transformStream, and runs the batch job with that
 * map. If a job execution is already running, the loaded messages are put back on the queue so
 * they are not dropped.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.inbound;

import com.obvetia.aims.core.infrastructure.batch.BatchJobParameters;
import com.obvetia.aims.core.infrastructure.batch.job.linker.LinkerJobMessageEndPointChain;
import com.obvetia.aims.core.infrastructure.integration.JobMessage;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.obvetia.entity.messaging.InboundLinkerJobMessage;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusInboundContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.integration.annotation.ServiceActivator;

@Slf4j
@SuppressWarnings({"unchecked", "unused"})
public class InboundLinkerJobMessageEndPointChain extends LinkerJobMessageEndPointChain<Map<Long, List<InboundLinkerJobMessage>>> {

    // Immutable shared reply: the HTTP caller gets this same map every time, whatever later
    // happens to the contract.
    private static final Map<String, Boolean> RESULT_TRUE_REPLY = Collections.singletonMap("result", true);

    @ServiceActivator(inputChannel = "httpInboundRequestChannel", outputChannel = "httpInboundReplyChannel")
    public Map<String, Boolean> queueInboundLinkerJobMessage(String contractString) {

        // runAsync without an executor uses the common ForkJoinPool, and the returned future is
        // not kept, so this method never waits for or sees the outcome.
        CompletableFuture.runAsync(() ->
            Optional.ofNullable(objectMapper.readValue(contractString, AccessPointStatusInboundContract.class))
                    .ifPresentOrElse(accessPointStatusContract -> {
                        // Only contracts whose gateway MAC and IP pass filterAccessPoint are
                        // queued; the rest are dropped without a log entry.
                        if (accessPointService.filterAccessPoint(accessPointStatusContract.getGwMac(), accessPointStatusContract.getGwIp())) {
                            log.debug("InboundContractString={}", contractString);

                            // The cast requires accessPointService in this chain to be an
                            // SGatewayService.
                            jobMessageQueue.registerMessage(BatchProperties.JobName.INBOUNDLINKERJOB,
                                    ((SGatewayService) accessPointService).convertToJobMessage(accessPointStatusContract));
                        }
                    }, () ->
                        log.error("Parsing error in InboundContractString={}", contractString)
                    )
        );

        return RESULT_TRUE_REPLY;
    }

    @ServiceActivator(inputChannel = "inboundLinkerJobLoadChannel")
    public void launchingGateway(OptionalLong optionalLoadSequence) {

        optionalLoadSequence.ifPresent(loadSequence -> {

            // This chain is passed in, and its transformStream produces exactly this map type,
            // keyed by access point id.
            Map<Long, List<InboundLinkerJobMessage>> jobMessageMap = jobMessageQueue.loadMessages(loadSequence, this);
                    
            // An empty load launches no job.
            if (!jobMessageMap.isEmpty()) {
                try {
                    jobLauncher.run(BatchJobParameters.builder()
                            .addLoadSequence(loadSequence)
                            .addMessage(jobMessageMap)
                            .toJobParameters());
                } catch (JobExecutionAlreadyRunningException e) {
                    // Every loaded message is registered again under the inbound job name, so a
                    // later load can pick it up.
                    log.error(e.getMessage());
                    jobMessageMap.values().forEach(jobMessages ->
                            jobMessageQueue.registerMessages(BatchProperties.JobName.INBOUNDLINKERJOB, jobMessages));
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> stopRunningJobExecutions(long accessPointId) {
        // Inbound jobs have nothing to stop, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Map<Long, List<InboundLinkerJobMessage>> transformStream(Stream<JobMessage> messageStream) {
        // groupingByConcurrent builds a ConcurrentMap with no order guarantee inside each list,
        // and a null access point id makes the collector throw.
        return messageStream.map(message -> objectMapper.readValue(message.getMessage(), InboundLinkerJobMessage.class))
                .collect(Collectors.groupingByConcurrent(InboundLinkerJobMessage::getAccessPointId));
    }
}
