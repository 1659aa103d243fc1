package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.property.BatchProperties;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ItemWriter;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writer of access points
 */
public class AccessPointItemWriter implements ItemWriter<RequestCoreMessage> {

    /**
     * The configured processor for this instance.
     */
    private AccessPointProcessor<? extends AccessPoint> processor;

    /**
     * Job message queue to register linker job messages
     */
    private JobMessageQueue jobMessageQueue;

    /**
     * Write messages. (Transactional + Retryable)
     *
     * @param messages the items to be written
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void write(final @NonNull Chunk<? extends RequestCoreMessage> messages) {

        // A set, so several messages that resolve to the same access point register its id only
        // once.
        final Set<Long> accessPointIds = new HashSet<>();
        // Skips messages whose end device id is 0 and DELETE messages. A null result from the
        // processor adds nothing.
        messages.getItems().stream()
                .filter(message -> message.getEndDeviceMessage().getId() != 0
                        && message.getType() != AimsCoreMessage.MessageType.DELETE)
                .forEach(message -> Optional
                        .ofNullable(processor.process(message))
                        .ifPresent(accessPoint -> accessPointIds.add(accessPoint.getId())));

        // Runs after every item is processed, even when the set is empty, inside the REQUIRES_NEW
        // transaction that wraps each write attempt.
        jobMessageQueue.registerMessages(BatchProperties.JobName.OUTBOUNDLINKERJOB, accessPointIds, true);
    }

    /**
     * Add processor.
     *
     * @param processor the processor
     */
    public void addProcessor(final AccessPointProcessor<? extends AccessPoint> processor) {
        // Holds a single processor, so a second call replaces the first rather than adding to it.
        // It must be set before write, which dereferences it for each kept message.
        this.processor = processor;
    }

    /**
     * Sets job message queue.
     *
     * @param jobMessageQueue the job message queue
     */
    public void setJobMessageQueue(final JobMessageQueue jobMessageQueue) {
        this.jobMessageQueue = jobMessageQueue;
    }

}
