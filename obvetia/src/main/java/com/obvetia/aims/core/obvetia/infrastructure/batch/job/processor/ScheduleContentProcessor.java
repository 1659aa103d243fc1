/*
 * Stores schedule content taken directly from the message's resource string. On ASSIGN it sets the
 * type, PROCESSING state, job number 0, DEFLATE compression type, byte length, schedule count,
 * content and checksum. For every type the contract is regenerated and the entity saved, and null
 * from the base class gives null.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.BatchProcessor;
import com.obvetia.aims.core.obvetia.entity.ScheduleContent;

import java.util.Optional;

import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@BatchProcessor
public class ScheduleContentProcessor extends ObvetiaContentProcessor<ScheduleContent> {

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public ScheduleContent process(RequestCoreMessage message, ContentMessage contentMessage) {
        return Optional.ofNullable(super.process(message, contentMessage, ScheduleContent.class)).map(content -> {
            switch (message.getType()) {
                case ASSIGN:
                    content.setType(contentMessage.getType());
                    content.setState(Content.ContentState.PROCESSING);
                    content.setJobNumber(0L);
                    content.setCompressionType(Content.CompressionType.DEFLATE);
                    // The length is counted in bytes using the platform default charset. "ab"
                    // gives 2, but non-ASCII characters can take more than one byte each.
                    content.setDataLength(contentMessage.getResource().getBytes().length);
                    content.setCount(contentMessage.getScheduleCount());
                    content.setContent(contentMessage.getResource());
                    // The checksum is String.hashCode of the resource, and the resource must be
                    // non-null.
                    content.setChecksum(contentMessage.getResource().hashCode());
                    break;
            }
            content.setContract(contractGenerator.generate(content));

            return service.save(content);
        }).orElse(null);
    }

}
