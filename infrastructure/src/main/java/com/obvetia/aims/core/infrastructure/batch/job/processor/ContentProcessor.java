package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;

/**
 * @param <T> the type of Content
 */
public interface ContentProcessor<T extends Content> {

    /**
     * @param message the RequestCoreMessage
     * @param contentMessage the ContentMessage
     * @return the processed Content
     */
    T process(RequestCoreMessage message, ContentMessage contentMessage);

}
