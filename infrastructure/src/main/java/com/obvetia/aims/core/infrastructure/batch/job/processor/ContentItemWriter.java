/*
 * Writes a chunk of request messages by passing each of their content messages to a processor
 * chosen by content type. The write runs in a new transaction that the retry interceptor may
 * repeat. Before processing, messages are filtered using the stored state of their end device.
 * Each processed content's id and generate flag are written back onto its content message.
 * Processors must be registered with addProcessor, and the end device service set, before write is
 * called.
 */
package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.repository.projection.FilterEndDevice;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ItemWriter;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class ContentItemWriter.
 */
public class ContentItemWriter implements ItemWriter<RequestCoreMessage> {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(ContentItemWriter.class);

    /**
     * The configured processor chain for this instance.
     */
    private final Map<Content.ContentType, ContentProcessor<? extends Content>> processors =
            new EnumMap<>(Content.ContentType.class);

    /**
     * End Device Service
     */
    private EndDeviceService<? extends EndDevice> endDeviceService;

    /**
     * Write messages. (Transactional + Retryable)
     *
     * @param messages the items to be written
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void write(final @NonNull Chunk<? extends RequestCoreMessage> messages) {

        messages.getItems().stream()
                .filter(message -> {
                    // A message is dropped when its end device id is 0 or its type is DELETE. Its
                    // content is then never processed.
                    if (0 == message.getEndDeviceMessage().getId()
                            || message.getType() == AimsCoreMessage.MessageType.DELETE) {
                        return false;
                    }

                    // One lookup by end device code is made for every message that passes the
                    // first check. The result must be non-null, because its state is read
                    // directly.
                    FilterEndDevice filterEndDevice = endDeviceService.getByCode(
                            message.getEndDeviceMessage().getCode(), FilterEndDevice.class);

                    if (filterEndDevice.getState() == EndDevice.EndDeviceState.UNASSIGNED
                            || filterEndDevice.getState() == EndDevice.EndDeviceState.UNASSIGNING) {
                        // For unassigned or unassigning devices, a message passes only if it is
                        // not older than the device's stored sequence. For example, with a stored
                        // sequence of 5, message sequences 5 and 6 pass and 4 is dropped.
                        return filterEndDevice.getMessageSequence() <= message.getSequence();
                    }

                    return true;
                }).forEach(message -> message.getContentMessages().forEach(contentMessage -> {
                    // A type with no registered processor falls back to the IMAGE processor.
                    // computeIfAbsent then stores that fallback under the new type, so later
                    // lookups find it directly. An IMAGE processor must be registered for this
                    // fallback to yield a processor.
                    final ContentProcessor<? extends Content> processor = processors
                            .computeIfAbsent(contentMessage.getType(),
                                    type -> processors.get(Content.ContentType.IMAGE));

                    // A null result from the processor leaves the content message unchanged.
                    Optional.ofNullable(processor.process(message, contentMessage))
                            .ifPresent(content -> {
                                contentMessage.setId(content.getId());
                                // Generate is true unless the content's job number equals
                                // Server.EXCLUDED_JOBNUMBER.
                                contentMessage.setGenerate(content.getJobNumber() != Server.EXCLUDED_JOBNUMBER);
                                log.info("{} Content={}", message.getType(), content);
                            });
                }));
    }

    /**
     * Add processor.
     *
     * @param type      the type
     * @param processor the processor
     */
    public void addProcessor(final Content.ContentType type,
            final ContentProcessor<? extends Content> processor) {

        // Registering a second processor for the same type replaces the first.
        processors.put(type, processor);
    }

    /**
     * Sets end device service.
     *
     * @param endDeviceService the end device service
     */
    public void setEndDeviceService(final EndDeviceService<? extends EndDevice> endDeviceService) {
        this.endDeviceService = endDeviceService;
    }

}
