/*
 * Builds the message wiring that moves work into the batch jobs. Three endpoint chains are each
 * bound to one qualified job launcher. Three load flows are made by the shared jobLoadFlow helper:
 * a JobLoadDecider polls for waiting messages, and its output is split onto a named load channel.
 * Request files are polled from the input folder onto fileInboundChannel, and gateway posts enter
 * an HTTP gateway that sends to httpInboundRequestChannel and waits on httpInboundReplyChannel. A
 * servlet filter reroutes single-segment POSTs under /AccessPoints to the inbound or picking path,
 * wrapping the request so its body can be read twice. Channels are joined only by their string
 * names.
 */
package com.obvetia.aims.core.config;

import com.obvetia.aims.core.infrastructure.batch.AimsCoreJobLauncher;
import com.obvetia.aims.core.infrastructure.batch.job.processor.ProcessorJobMessageEndPointChain;
import com.obvetia.aims.core.infrastructure.integration.JobLoadDecider;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.inbound.InboundLinkerJobMessageEndPointChain;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound.OutboundLinkerJobMessageEndPointChain;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.property.IntegrationProperties;

import jakarta.servlet.Filter;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.Pollers;
import org.springframework.integration.file.dsl.Files;
import org.springframework.integration.http.dsl.Http;
import org.springframework.messaging.MessageChannel;

/**
 * Message flows: request files and gateway status in, job messages out to the batch job launchers.
 */
@Configuration
public class IntegrationConfiguration {

    /**
     * The qualifier processorJobLauncher is the same one passed to processorJobLoadFlow, so the
     * room the decider checks is room on the launcher this chain starts jobs with.
     */
    @Bean
    public ProcessorJobMessageEndPointChain processorJobMessageEndPointChain(
            @Qualifier("processorJobLauncher") AimsCoreJobLauncher jobLauncher) {
        ProcessorJobMessageEndPointChain chain = new ProcessorJobMessageEndPointChain();
        chain.setJobLauncher(jobLauncher);
        return chain;
    }

    /**
     * Same pattern with inboundLinkerJobLauncher; its qualifier matches the one in
     * inboundLinkerJobLoadFlow.
     */
    @Bean
    public InboundLinkerJobMessageEndPointChain inboundLinkerJobMessageEndPointChain(
            @Qualifier("inboundLinkerJobLauncher") AimsCoreJobLauncher jobLauncher) {
        InboundLinkerJobMessageEndPointChain chain = new InboundLinkerJobMessageEndPointChain();
        chain.setJobLauncher(jobLauncher);
        return chain;
    }

    /**
     * Same pattern with outboundLinkerJobLauncher; its qualifier matches the one in
     * outboundLinkerJobLoadFlow.
     */
    @Bean
    public OutboundLinkerJobMessageEndPointChain outboundLinkerJobMessageEndPointChain(
            @Qualifier("outboundLinkerJobLauncher") AimsCoreJobLauncher jobLauncher) {
        OutboundLinkerJobMessageEndPointChain chain = new OutboundLinkerJobMessageEndPointChain();
        chain.setJobLauncher(jobLauncher);
        return chain;
    }

    /**
     * Poll periods come from the processor section of BatchProperties. The output channel is given
     * only as a string, so any endpoint reading processorJobLoadChannel is joined to this flow by
     * that name alone.
     */
    @Bean
    public IntegrationFlow processorJobLoadFlow(DataSource dataSource, JobMessageQueue jobMessageQueue, BatchProperties batchProperties,
                                                @Qualifier("processorJobLauncher") AimsCoreJobLauncher jobLauncher) {
        return jobLoadFlow(dataSource, jobMessageQueue, jobLauncher, batchProperties.getProcessorJob().getActivePollPeriod(),
                batchProperties.getProcessorJob().getIdlePollPeriod(), "processorJobLoadChannel");
    }

    /**
     * Same as processorJobLoadFlow, using the inbound linker section of BatchProperties and its
     * launcher.
     */
    @Bean
    public IntegrationFlow inboundLinkerJobLoadFlow(DataSource dataSource, JobMessageQueue jobMessageQueue, BatchProperties batchProperties,
                                                    @Qualifier("inboundLinkerJobLauncher") AimsCoreJobLauncher jobLauncher) {
        return jobLoadFlow(dataSource, jobMessageQueue, jobLauncher, batchProperties.getInboundLinkerJob().getActivePollPeriod(),
                batchProperties.getInboundLinkerJob().getIdlePollPeriod(), "inboundLinkerJobLoadChannel");
    }

    /**
     * Same as processorJobLoadFlow, using the outbound linker section of BatchProperties and its
     * launcher.
     */
    @Bean
    public IntegrationFlow outboundLinkerJobLoadFlow(DataSource dataSource, JobMessageQueue jobMessageQueue, BatchProperties batchProperties,
                                                     @Qualifier("outboundLinkerJobLauncher") AimsCoreJobLauncher jobLauncher) {
        return jobLoadFlow(dataSource, jobMessageQueue, jobLauncher, batchProperties.getOutboundLinkerJob().getActivePollPeriod(),
                batchProperties.getOutboundLinkerJob().getIdlePollPeriod(), "outboundLinkerJobLoadChannel");
    }

    /**
     * Request files (*.json) dropped into the input folder; image files of the requests sit beside them.
     */
    @Bean
    public IntegrationFlow fileInboundFlow(IntegrationProperties integrationProperties) {
        // The folder is created if absent, and only names matching "*." plus the EXTENSION
        // constant pass. With a fixed delay of 1000 ms, each poll starts one second after the
        // previous one ends.
        return IntegrationFlow.from(Files.inboundAdapter(integrationProperties.getFile().getInput().getPath())
                                .patternFilter("*." + IntegrationProperties.File.Input.EXTENSION)
                                .autoCreateDirectory(true),
                        poller -> poller.poller(Pollers.fixedDelay(1000)))
                .channel("fileInboundChannel")
                .get();
    }

    /**
     * The HTTP gateway waits for its reply on this channel; being a direct channel it has no
     * buffer, and a send runs its subscriber on the sending thread.
     */
    @Bean
    public MessageChannel httpInboundReplyChannel() {
        return new DirectChannel();
    }

    /**
     * Status that gateways post: /AccessPoints/{code}/inbound, or /AccessPoints/{code} for API version 1 (forwarded here).
     */
    @Bean
    public IntegrationFlow httpInboundFlow() {
        // Only POST is mapped. The body is passed on as a String, and {code} is bound from each
        // request's path.
        return IntegrationFlow.from(Http.inboundGateway("/AccessPoints/{code}/inbound")
                                .requestMapping(mapping -> mapping.methods(HttpMethod.POST))
                                .requestPayloadType(String.class)
                                .replyChannel("httpInboundReplyChannel"))
                .channel("httpInboundRequestChannel")
                .get();
    }

    /**
     * A gateway of API version 1 posts its status to /AccessPoints/{code}, where the controllers' own mappings of that
     * path answer first: such a POST is forwarded to the inbound path, or to the picking path when its body is a picking
     * report (it also gets /AccessPoints/{code} as its picking URL).
     */
    @Bean
    public FilterRegistrationBean<Filter> apiVersion1InboundFilter() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // Only a POST whose servlet path has exactly one segment after /AccessPoints matches.
            // For example, /AccessPoints/GW01 is forwarded, while /AccessPoints/GW01/inbound has a
            // second slash and goes down the chain unchanged.
            if (HttpMethod.POST.matches(httpRequest.getMethod()) && httpRequest.getServletPath().matches("/AccessPoints/[^/]+")) {
                // Reading the body to look for the picking key drains the request stream, so the
                // bytes are cached and the wrapper, not the original request, is forwarded.
                CachedBodyRequest cachedRequest = new CachedBodyRequest(httpRequest);
                // This is a plain substring test on the UTF-8 text, not a JSON parse. A body
                // containing the quoted word pickingStatus anywhere goes to
                // /AccessPoints/GW01/picking; any other body goes to /AccessPoints/GW01/inbound.
                boolean picking = new String(cachedRequest.body, StandardCharsets.UTF_8).contains("\"pickingStatus\"");
                request.getRequestDispatcher(httpRequest.getServletPath() + (picking ? "/picking" : "/inbound"))
                        .forward(cachedRequest, response);
            } else {
                // Other methods and deeper paths pass through the normal filter chain untouched.
                chain.doFilter(request, response);
            }
        });
        // The filter runs only for URLs under /AccessPoints; the regex inside narrows that further
        // to one segment.
        registration.addUrlPatterns("/AccessPoints/*");
        return registration;
    }

    /**
     * A request whose body is read once and then given again to whoever reads it.
     */
    private static class CachedBodyRequest extends HttpServletRequestWrapper {

        /**
         * Filled once in the constructor; the whole body is held in memory for the life of the
         * request.
         */
        private final byte[] body;

        /**
         * Reads the original stream to its end at construction, so any IOException surfaces in the
         * filter before the forward.
         */
        CachedBodyRequest(HttpServletRequest request) throws IOException {
            super(request);
            this.body = request.getInputStream().readAllBytes();
        }

        @Override
        public ServletInputStream getInputStream() {
            // A fresh stream is built on each call, so every reader starts again at the first
            // byte.
            ByteArrayInputStream input = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // True once every cached byte has been read; an empty body counts as finished
                    // at once.
                    return input.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // The data is already in memory, so a read never blocks.
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Non-blocking reads through a listener are not offered; a caller that
                    // registers one gets UnsupportedOperationException.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    // Returns -1 after the last byte, which is how readers detect the end.
                    return input.read();
                }
            };
        }
    }

    /**
     * Polls the job's waiting messages and hands a load sequence to the job's chain while its launcher has room.
     */
    private static IntegrationFlow jobLoadFlow(DataSource dataSource, JobMessageQueue jobMessageQueue, AimsCoreJobLauncher jobLauncher,
                                               long activePollPeriod, long idlePollPeriod, String loadChannel) {
        // Each call builds its own decider, so the three flows share the data source and queue but
        // keep separate launchers and poll periods.
        JobLoadDecider decider = JobLoadDecider.builder()
                .dataSource(dataSource)
                .jobLauncher(jobLauncher)
                .jobMessageQueue(jobMessageQueue)
                .activePollPeriod(activePollPeriod)
                .idlePollPeriod(idlePollPeriod)
                .build();
        // The adapter polls on the poller the decider supplies. split then sends each element of a
        // polled collection or array to loadChannel as its own message.
        return IntegrationFlow.from(decider, adapter -> adapter.poller(decider.getPoller()))
                .split()
                .channel(loadChannel)
                .get();
    }
}
