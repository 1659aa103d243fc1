/*
 * Stores segment content for an end device. On ASSIGN it sets the message's content type,
 * PROCESSING state and job number 0, and stores the raw resource string with its hash as checksum.
 * For every message type the contract is regenerated from the content and the entity saved. Each
 * call runs in a new transaction under the retry interceptor, and null from the base class gives
 * null.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.BatchProcessor;
import com.obvetia.aims.core.obvetia.entity.SegmentContent;

import java.util.Base64;
import java.util.Optional;

import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@BatchProcessor
public class SegmentContentProcessor extends ObvetiaContentProcessor<SegmentContent> {

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public SegmentContent process(RequestCoreMessage message, ContentMessage contentMessage) {
        return Optional.ofNullable(super.process(message, contentMessage, SegmentContent.class)).map(content -> {
            switch (message.getType()) {
                case ASSIGN:
                    content.setType(contentMessage.getType());
                    content.setState(Content.ContentState.PROCESSING);
                    content.setJobNumber(0L);
                    if (content.getType() == Content.ContentType.SEGMENT) {
                        content.setContract(getResource(contentMessage));
                    }
                    content.setContent(contentMessage.getResource());
                    // The checksum is String.hashCode of the raw resource, so the resource must be
                    // non-null here.
                    content.setChecksum(contentMessage.getResource().hashCode());
                    break;
            }
            content.setContract(contractGenerator.generate(content));

            return service.save(content);
        }).orElse(null);
    }

    /**
     * Returns the resource decoded from Base64 as text with the platform default charset, for
     * example "QUJD" gives "ABC". This happens only for EMBEDDED resources in BASE64 format; every
     * other combination returns null.
     */
    private String getResource(ContentMessage contentMessage) {
        String resource = null;
        switch (contentMessage.getResourceType()) {
            case EMBEDDED:
                if (ContentMessage.ResourceFormat.BASE64 == contentMessage.getResourceFormat()) {
                    resource = new String(Base64.getDecoder().decode(contentMessage.getResource()));
                }
                break;
        }

        return resource;
    }
}
