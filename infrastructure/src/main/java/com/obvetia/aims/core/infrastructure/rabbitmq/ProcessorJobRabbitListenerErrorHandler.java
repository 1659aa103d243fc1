/*
 * Processor-job error handler that inherits the shared log-and-swallow behaviour unchanged.
 */
package com.obvetia.aims.core.infrastructure.rabbitmq;

public class ProcessorJobRabbitListenerErrorHandler extends AimsCoreRabbitListenerErrorHandler{
}
