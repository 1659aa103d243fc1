/*
 * These beans exist only when aims-core.rabbitmq.enabled equals true. They add a JSON message
 * converter, a topic exchange for the single-mode station, and a listener and error-handler pair
 * for each of processor jobs and inbound linker jobs.
 */
package com.obvetia.aims.core.config;

import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.rabbitmq.ProcessorJobRabbitListener;
import com.obvetia.aims.core.infrastructure.rabbitmq.ProcessorJobRabbitListenerErrorHandler;
import com.obvetia.aims.core.obvetia.infrastructure.rabbitmq.InboundLinkerJobRabbitListener;
import com.obvetia.aims.core.obvetia.infrastructure.rabbitmq.InboundLinkerJobRabbitListenerErrorHandler;

import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The RabbitMQ mode: requests and gateway status from queues, contracts to the stations' exchanges.
 */
@Configuration
@ConditionalOnProperty(name = "aims-core.rabbitmq.enabled", havingValue = "true")
public class RabbitMqConfiguration {

    /**
     * The converter wraps AimsCoreObjectMapper, so AMQP payloads are written and read with that
     * mapper's settings.
     */
    @Bean
    public MessageConverter messageConverter(AimsCoreObjectMapper objectMapper) {
        return new Jackson2JsonMessageConverter(objectMapper);
    }

    /**
     * The exchange of the station of single mode, which the schema creates rather than a registration.
     */
    @Bean
    public TopicExchange defaultStationExchange() {
        // The exchange name is the literal station code DEFAULT_STATION_CODE.
        return new TopicExchange("DEFAULT_STATION_CODE");
    }

    /**
     * Listeners and their error handlers are built with no-argument constructors; nothing else is
     * passed to them here.
     */
    @Bean
    public ProcessorJobRabbitListener processorJobRabbitListener() {
        return new ProcessorJobRabbitListener();
    }

    @Bean
    public ProcessorJobRabbitListenerErrorHandler processorJobRabbitListenerErrorHandler() {
        return new ProcessorJobRabbitListenerErrorHandler();
    }

    @Bean
    public InboundLinkerJobRabbitListener inboundLinkerJobRabbitListener() {
        return new InboundLinkerJobRabbitListener();
    }

    @Bean
    public InboundLinkerJobRabbitListenerErrorHandler inboundLinkerJobRabbitListenerErrorHandler() {
        return new InboundLinkerJobRabbitListenerErrorHandler();
    }
}
