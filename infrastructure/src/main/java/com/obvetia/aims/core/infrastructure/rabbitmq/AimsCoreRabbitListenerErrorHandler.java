/*
 * Logs listener failures with the delivery's received routing key and then swallows them, treating
 * payload conversion failures differently from all other errors.
 */
package com.obvetia.aims.core.infrastructure.rabbitmq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;
import org.springframework.amqp.support.converter.MessageConversionException;

public class AimsCoreRabbitListenerErrorHandler implements RabbitListenerErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(AimsCoreRabbitListenerErrorHandler.class);

    @Override
    public Object handleError(Message amqpMessage, com.rabbitmq.client.Channel channel, org.springframework.messaging.Message<?> message, ListenerExecutionFailedException exception) {
        // Conversion failures log only the cause's message, with no stack trace.
        if (exception.getCause() instanceof MessageConversionException) {
            log.error("MessageConversionException: {} with RoutingKey={}", exception.getCause().getMessage(),
                    amqpMessage.getMessageProperties().getReceivedRoutingKey());
        } else {
            // The cause is passed after the single placeholder's argument, so SLF4J logs it as a
            // throwable with its stack trace.
            log.error("Message with RoutingKey={} not handled", amqpMessage.getMessageProperties().getReceivedRoutingKey(), exception.getCause());
        }
        // Returning null instead of rethrowing marks the error as handled, so no reply is sent.
        return null;
    }
}
