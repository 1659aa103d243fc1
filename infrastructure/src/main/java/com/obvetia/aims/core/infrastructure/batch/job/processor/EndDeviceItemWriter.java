/*
 * Writes a chunk of request messages through the one configured end device processor, in a new
 * transaction that the retry interceptor may repeat. Messages with a station message id of 0 are
 * dropped. The rest are grouped by end device code and then by message type, and only the
 * highest-sequence message of each group is kept. Each kept message is processed, and the
 * resulting end device id is written back onto its end device message.
 */
package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ItemWriter;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class EndDeviceItemWriter.
 */
public class EndDeviceItemWriter implements ItemWriter<RequestCoreMessage> {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(EndDeviceItemWriter.class);

    /**
     * The configured processor chain for this instance.
     */
    private EndDeviceProcessor<? extends EndDevice> processor;

    /**
     * Write messages. (Transactional + Retryable)
     *
     * @param messages the items to be written
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void write(final @NonNull Chunk<? extends RequestCoreMessage> messages) {

        // Example: for code A with UPDATE messages of sequence 3 and 7 and one DELETE of sequence
        // 5, only UPDATE 7 and DELETE 5 are processed. Concurrent maps are used, so no processing
        // order across codes or types is defined.
        messages.getItems()
                .stream()
                .filter(message -> 0 != message.getStationMessage().getId())
                .collect(Collectors.groupingByConcurrent(
                        message -> message.getEndDeviceMessage().getCode(),
                        Collectors.toConcurrentMap(RequestCoreMessage::getType, Function.identity(),
                                BinaryOperator.maxBy(Comparator.comparingLong(AimsCoreMessage::getSequence)))))
                .forEach((key, messagesByType) -> messagesByType.values().forEach(message -> {
                    // A null result from the processor leaves the end device id unchanged and logs
                    // nothing.
                    Optional.ofNullable(this.processor.process(message)).ifPresent(endDevice -> {
                        message.getEndDeviceMessage().setId(endDevice.getId());
                        log.info("{} EndDevice={}", message.getType(), endDevice);
                    });
                }));
    }

    /**
     * Add processor.
     *
     * @param processor the processor
     */
    public void addProcessor(final EndDeviceProcessor<? extends EndDevice> processor) {
        // Only one processor is held, so each call replaces the previous one.
        this.processor = processor;
    }

}
