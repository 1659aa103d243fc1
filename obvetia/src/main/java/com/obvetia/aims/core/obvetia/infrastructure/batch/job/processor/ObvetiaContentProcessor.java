/*
 * Turns an incoming content message into an updated content entity of type T for a batch step.
 * process looks up the target end device and the content by code, and creates a fresh T when no
 * content exists. It drops any message whose sequence is not newer than the stored one. Otherwise
 * it copies the message metadata onto the content, then applies the assign or unassign changes to
 * the content and the end device state.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.ContractGenerator;
import com.obvetia.aims.core.infrastructure.batch.job.processor.ContentProcessor;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.EndDeviceService;

import java.util.Date;
import java.util.Optional;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * obvetia プロセッサのタスクの共通処理を提供するプロセッサ実装
 * @param <T> Contentと継承関係のあるクラス
 */
public abstract class ObvetiaContentProcessor<T extends Content> implements ContentProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(ObvetiaContentProcessor.class);

    /** {@link Content} のエンティティサービス */
    @Autowired
    protected ContentService<T> service;

    /** {@link EndDevice} のエンティティサービス */
    @Autowired
    private EndDeviceService<? extends EndDevice> endDeviceService;

    /** {@link Content} - ContractGeneratorファクトリクラス */
    @Autowired
    protected ContractGenerator<Content, String> contractGenerator;

    /**
     * Returns null for a stale message; otherwise it returns the changed content, which is not
     * saved here. Reflective construction failures are rethrown unchecked.
     */
    @SneakyThrows
    @Transactional
    public T process(final RequestCoreMessage message, final ContentMessage contentMessage, final Class<T> classType) {

        EndDevice endDevice = endDeviceService.getByCode(message.getEndDeviceMessage().getCode());
        Optional<T> optionalContent = Optional.ofNullable(service.getByCode(contentMessage.getCode()));
        // orElse builds a new instance on every call, even when a content is found, so T needs a
        // public no-arg constructor.
        T content = optionalContent.orElse(classType.getConstructor().newInstance());

        // When the device's message type matches the incoming one, the content's sequence is the
        // bar; otherwise the device's sequence is. For example, with a stored 5, message 5 is
        // skipped and 6 goes on.
        long filterMessageSequence = endDevice.getMessageType() == message.getType() ? content.getMessageSequence() : endDevice.getMessageSequence();
        if (message.getSequence() <= filterMessageSequence) {
            log.warn(
                    "Skipping message (Inverted MessageSequence): Message=[sequence={}] <= Content=[id={}, code={}, messageSequence={}]",
                    message.getSequence(), content.getId(), content.getCode(), filterMessageSequence);
            return null;
        }

        content.setCode(contentMessage.getCode());
        content.setMessageSequence(message.getSequence());
        content.setMessageGroupId(message.getGroupId());
        content.setMessageType(message.getType());
        content.setProcessUpdateTime(new Date());

        // Other message types change only the common fields set above.
        switch (message.getType()) {
        case ASSIGN: // 割り当て
            content.setSendNew(true);
            content.setStation(endDevice.getStation());
            content.setEndDevice(endDevice);
            endDeviceService.setStateById(endDevice.getId(), EndDevice.EndDeviceState.PROCESSING);
            break;
        case UNASSIGN: // 割り当て解除
            content.setState(Content.ContentState.PROCESSING);
            content.setJobNumber(0l);
            content.setChecksum(Content.DEFAULT_CHECKSUM);
            content.setDataLength(0l);
            // Removes content records by the end device id taken from the message, excluding this
            // content's id, while the device state below is set by the looked-up device's id.
            service.removeByIdNotAndEndDeviceId(content.getId(), message.getEndDeviceMessage().getId());
            endDeviceService.setStateById(endDevice.getId(), EndDevice.EndDeviceState.UNASSIGNING);
        }

        return content;
    }
}
