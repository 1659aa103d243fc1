/*
 * Hands each RequestCoreMessage to Spring Batch's ValidatingItemProcessor, which runs the
 * configured Validator on it; the override only marks the parameter non-null and delegates
 * entirely.
 */
package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;

import org.springframework.batch.item.validator.ValidatingItemProcessor;
import org.springframework.batch.item.validator.ValidationException;
import org.springframework.lang.NonNull;

public class RequestCoreMessageValidatingItemProcessor extends
    ValidatingItemProcessor<RequestCoreMessage> {

  @Override
  public RequestCoreMessage process(@NonNull RequestCoreMessage item) throws ValidationException {
    return super.process(item);
  }
}
