/*
 * Defines beans shared by the services, controllers and scheduler. At startup it saves this node
 * as a Server record and builds a retry interceptor that hands failed calls to a Recoverable
 * target. It also configures the HTTP WebClient with timeouts and picks the LinkClient
 * implementation from the aims-core.rabbitmq.enabled property. The lock provider keeps ShedLock
 * locks in the application database.
 */
package com.obvetia.aims.core.config;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.Recoverable;
import com.obvetia.aims.core.infrastructure.batch.LoggingRetryListener;
import com.obvetia.aims.core.infrastructure.client.LinkClient;
import com.obvetia.aims.core.infrastructure.client.RabbitMqClient;
import com.obvetia.aims.core.infrastructure.client.RestClient;
import com.obvetia.aims.core.obvetia.scheduler.ObvetiaScheduler;
import com.obvetia.aims.core.obvetia.web.model.assembler.ImageContentModelAssembler;
import com.obvetia.aims.core.obvetia.web.model.assembler.NfcContentModelAssembler;
import com.obvetia.aims.core.obvetia.web.model.assembler.SGatewayModelAssembler;
import com.obvetia.aims.core.obvetia.web.model.assembler.SLabelModelAssembler;
import com.obvetia.aims.core.obvetia.web.model.assembler.ScheduleContentModelAssembler;
import com.obvetia.aims.core.obvetia.web.model.assembler.SegmentContentModelAssembler;
import com.obvetia.aims.core.property.IntegrationProperties;
import com.obvetia.aims.core.property.RabbitMqProperties;
import com.obvetia.aims.core.property.RetryProperties;
import com.obvetia.aims.core.property.SchedulerProperties;
import com.obvetia.aims.core.property.WebProperties;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.web.controller.interceptor.AccessPointControllerInterceptor;
import com.obvetia.aims.core.web.model.assembler.ModelAssemblerManager;
import com.obvetia.aims.core.web.model.assembler.ServerModelAssembler;
import com.obvetia.aims.core.web.model.assembler.StationModelAssembler;

import io.netty.channel.ChannelOption;

import java.util.stream.Collectors;

import javax.sql.DataSource;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import reactor.netty.http.client.HttpClient;

/**
 * The beans that the services, controllers and the scheduler use and that no component defines.
 */
@Configuration
@EnableConfigurationProperties({IntegrationProperties.class, RabbitMqProperties.class, RetryProperties.class, SchedulerProperties.class})
public class AimsCoreConfiguration {

    @Bean
    public AimsCoreObjectMapper objectMapper() {
        return new AimsCoreObjectMapper();
    }

    /**
     * This server node, saved at start so that it has an id: queue rows of id 0 are unclaimed.
     */
    @Bean
    public Server aimsCoreServer(ServerService serverService,
                                 @Value("${aims.core.server.ip-address:" + Server.DEFAULT_IP_ADDRESS + "}") String ipAddress,
                                 @Value("${server.port}") int port,
                                 @Value("#{systemProperties['server.type']?: 'SINGLE'}") Server.ServerType type) {
        // The code joins address and port, so an address X with port 8080 gives X:8080; the
        // address defaults to Server.DEFAULT_IP_ADDRESS, and the type comes from the JVM system
        // property server.type, or SINGLE when that is unset.
        Server server = new Server();
        server.setCode(ipAddress + ":" + port);
        server.setIpAddress(ipAddress);
        server.setPort(port);
        server.setType(type);
        // Read from the manifest of the jar that holds this class; it is null when the classes run
        // without such a manifest.
        server.setCoreVersion(AimsCoreConfiguration.class.getPackage().getImplementationVersion());
        // The saved instance is returned, so the bean carries the id that the save assigned.
        return serverService.save(server);
    }

    /**
     * Retries on the configured exceptions; when they are exhausted, a target that is {@link Recoverable} recovers.
     */
    @Bean
    public MethodInterceptor retryInterceptor(RetryProperties retryProperties, LoggingRetryListener loggingRetryListener) {
        // The third argument makes the policy look through the cause chain, so a configured
        // exception wrapped in another is retried too; maxAttempts counts the first call, so 3
        // means at most two retries.
        RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(retryProperties.getMaxAttempts(), retryProperties.getExceptions().stream()
                .collect(Collectors.toMap(exception -> exception, exception -> true)), true));
        // The listener is called on each attempt as the retry template runs it.
        retryTemplate.registerListener(loggingRetryListener);
        // Stateless: all attempts run inside the same invocation, and no retry state is kept
        // between calls.
        RetryOperationsInterceptor retryOperationsInterceptor = RetryInterceptorBuilder.stateless()
                .retryOperations(retryTemplate)
                .build();
        // Whatever escapes the retries, whether the attempts ran out or the exception was never
        // retryable, goes to recover of a Recoverable target along with the original arguments;
        // its return value becomes the call's result, and for other targets the throwable is
        // rethrown.
        return invocation -> {
            try {
                return retryOperationsInterceptor.invoke(invocation);
            } catch (Throwable cause) {
                if (invocation.getThis() instanceof Recoverable<?> recoverable)
                    return recoverable.recover(invocation.getArguments(), cause);
                throw cause;
            }
        };
    }

    @Bean
    public WebClient webClient(WebProperties webProperties) {
        // Netty takes the connect timeout as an int count of milliseconds; the read timeout bounds
        // the wait for each response.
        HttpClient httpClient = HttpClient.create()
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) webProperties.getUrl().getConnectTimeout().toMillis())
                .responseTimeout(webProperties.getUrl().getReadTimeout());
        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .filter(new RestClient.MultipartExchangeFilterFunction())
                .build();
    }

    // The REST client is used when the property is false or missing and the RabbitMQ client only
    // when it is true; any other value creates neither.
    @Bean
    @ConditionalOnProperty(name = "aims-core.rabbitmq.enabled", havingValue = "false", matchIfMissing = true)
    public LinkClient restClient() {
        return new RestClient();
    }

    @Bean
    @ConditionalOnProperty(name = "aims-core.rabbitmq.enabled", havingValue = "true")
    public LinkClient rabbitMqClient() {
        return new RabbitMqClient();
    }

    @Bean
    @SuppressWarnings("rawtypes")
    public ModelAssemblerManager modelAssemblerManager() {
        // The assemblers are created with new rather than taken from the context, so Spring
        // injects nothing into them.
        ModelAssemblerManager<?, ?> manager = new ModelAssemblerManager<>();
        manager.addModelAssembler(new ServerModelAssembler());
        manager.addModelAssembler(new StationModelAssembler());
        manager.addModelAssembler(new SGatewayModelAssembler());
        manager.addModelAssembler(new SLabelModelAssembler());
        manager.addModelAssembler(new ImageContentModelAssembler());
        manager.addModelAssembler(new NfcContentModelAssembler());
        manager.addModelAssembler(new ScheduleContentModelAssembler());
        manager.addModelAssembler(new SegmentContentModelAssembler());
        return manager;
    }

    /**
     * Requests that gateways send are refused unless the code in their path is a registered access point.
     */
    @Bean
    public WebMvcConfigurer accessPointControllerInterceptorConfigurer(AccessPointService<?> accessPointService) {
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Only the four picking and whiteList patterns are intercepted; the wildcard
                // matches a single path segment.
                registry.addInterceptor(new AccessPointControllerInterceptor(accessPointService))
                        .addPathPatterns("/AccessPoints/*/picking", "/AccessPoints/*/whiteList", "/SGateways/*/picking", "/SGateways/*/whiteList");
            }
        };
    }

    @Bean
    public LockProvider lockProvider(DataSource dataSource) {
        // usingDbTime takes lock times from the database clock, so nodes whose clocks differ still
        // agree on when a lock expires.
        return new JdbcTemplateLockProvider(JdbcTemplateLockProvider.Configuration.builder()
                .withJdbcTemplate(new JdbcTemplate(dataSource))
                .usingDbTime()
                .build());
    }

    @Bean
    public ObvetiaScheduler obvetiaScheduler() {
        return new ObvetiaScheduler();
    }
}
