/*
 * Builds the batch data source and three job launchers: a chunk-oriented processor job and two
 * linker jobs made of tasklet steps. Each job gets its own BatchJobRepositoryFactory with a
 * distinct table prefix, so its metadata sits in its own tables. Each job repository commits
 * through a separate DataSourceTransactionManager over the batch data source, while the steps use
 * the application's PlatformTransactionManager. Each job's listener receives the purge utils of
 * that same factory and the shared JobMessageQueue, and every launcher takes its task executor
 * from its own job's batch properties.
 */
package com.obvetia.aims.core.config;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.batch.AimsCoreTasklet;
import com.obvetia.aims.core.infrastructure.batch.BatchDataSource;
import com.obvetia.aims.core.infrastructure.batch.BatchJobLauncher;
import com.obvetia.aims.core.infrastructure.batch.BatchJobListener;
import com.obvetia.aims.core.infrastructure.batch.BatchJobRepositoryFactory;
import com.obvetia.aims.core.infrastructure.batch.LoggingRetryListener;
import com.obvetia.aims.core.infrastructure.batch.LoggingSkipListener;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.infrastructure.batch.SkippableBatchException;
import com.obvetia.aims.core.infrastructure.batch.StepDurationListener;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointContractGeneratorTasklet;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointContractTransmitterTasklet;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointHandoffProcessorTasklet;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointStatusUpdaterTasklet;
import com.obvetia.aims.core.infrastructure.batch.job.linker.EndDeviceStatusUpdaterTasklet;
import com.obvetia.aims.core.infrastructure.batch.job.processor.AccessPointItemWriter;
import com.obvetia.aims.core.infrastructure.batch.job.processor.ContentItemWriter;
import com.obvetia.aims.core.infrastructure.batch.job.processor.EndDeviceItemWriter;
import com.obvetia.aims.core.infrastructure.batch.job.processor.RequestCoreMessageValidatingItemProcessor;
import com.obvetia.aims.core.infrastructure.batch.job.processor.RequestCoreMessageValidator;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound.OutboundLinkerJobListener;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor.ImageContentProcessor;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor.NfcContentProcessor;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor.SGatewayProcessor;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor.SLabelProcessor;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor.ScheduleContentProcessor;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor.SegmentContentProcessor;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.property.IntegrationProperties;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.EndDeviceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.FaultTolerantStepBuilder;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.support.CompositeItemWriter;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.batch.item.validator.ValidationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.ClassUtils;

/**
 * The three batch jobs, each on its own launcher, job repository and thread pool.
 */
@Configuration
public class BatchConfiguration {

    @Bean
    public BatchDataSource batchDataSource(DataSource dataSource, BatchProperties batchProperties) {
        // Starts from the application DataSource; whether an embedded database is used, and its
        // connection string, come from the batch properties.
        return BatchDataSource.Builder.withDefault(dataSource)
                .isEmbedded(batchProperties.getEmbeddedDatabase().isEnabled())
                .connectionString(batchProperties.getEmbeddedDatabase().getConnectionString())
                .build();
    }

    /**
     * Step scope gives each step execution a new reader, bound late to the message stored in the
     * job execution context under MessageEndPointChain.MESSAGE_KEY; the singleton launcher
     * receives a scoped proxy instead.
     */
    @Bean
    @StepScope
    public ListItemReader<RequestCoreMessage> requestCoreMessageReader(
            @Value("#{jobExecutionContext['" + MessageEndPointChain.MESSAGE_KEY + "']}") String message,
            AimsCoreObjectMapper objectMapper) {
        // The message is read as an array of RequestCoreMessage; an empty array gives a reader
        // with no items, so the step writes nothing.
        return new ListItemReader<>(new ArrayList<>(Arrays.asList(objectMapper.readValue(message, RequestCoreMessage[].class))));
    }

    @Bean
    public RequestCoreMessageValidatingItemProcessor requestCoreMessageValidatingItemProcessor(
            RequestCoreMessageValidator requestCoreMessageValidator) {
        RequestCoreMessageValidatingItemProcessor processor = new RequestCoreMessageValidatingItemProcessor();
        // Validation runs on each item in the processor stage of processorStep, before any writer
        // sees the item.
        processor.setValidator(requestCoreMessageValidator);
        return processor;
    }

    @Bean
    public EndDeviceItemWriter endDeviceItemWriter(SLabelProcessor sLabelProcessor) {
        EndDeviceItemWriter writer = new EndDeviceItemWriter();
        // Only the SLabel processor is registered on the end device writer.
        writer.addProcessor(sLabelProcessor);
        return writer;
    }

    @Bean
    public ContentItemWriter contentItemWriter(EndDeviceService<?> endDeviceService, ImageContentProcessor imageContentProcessor,
                                               SegmentContentProcessor segmentContentProcessor,
                                               ScheduleContentProcessor scheduleContentProcessor,
                                               NfcContentProcessor nfcContentProcessor) {
        // Content types are mapped to processors: SEGMENT and MULTI_SEGMENT share one processor,
        // and so do SCHEDULE and REPEATABLE_SCHEDULE.
        ContentItemWriter writer = new ContentItemWriter();
        writer.setEndDeviceService(endDeviceService);
        writer.addProcessor(Content.ContentType.IMAGE, imageContentProcessor);
        writer.addProcessor(Content.ContentType.SEGMENT, segmentContentProcessor);
        writer.addProcessor(Content.ContentType.MULTI_SEGMENT, segmentContentProcessor);
        writer.addProcessor(Content.ContentType.SCHEDULE, scheduleContentProcessor);
        writer.addProcessor(Content.ContentType.REPEATABLE_SCHEDULE, scheduleContentProcessor);
        writer.addProcessor(Content.ContentType.NFC, nfcContentProcessor);
        return writer;
    }

    @Bean
    public AccessPointItemWriter accessPointItemWriter(SGatewayProcessor sGatewayProcessor, JobMessageQueue jobMessageQueue) {
        AccessPointItemWriter writer = new AccessPointItemWriter();
        writer.addProcessor(sGatewayProcessor);
        writer.setJobMessageQueue(jobMessageQueue);
        return writer;
    }

    @Bean
    public BatchJobLauncher processorJobLauncher(BatchDataSource batchDataSource, BatchProperties batchProperties,
                                                 IntegrationProperties integrationProperties,
                                                 PlatformTransactionManager transactionManager, JobMessageQueue jobMessageQueue,
                                                 ListItemReader<RequestCoreMessage> requestCoreMessageReader,
                                                 RequestCoreMessageValidatingItemProcessor requestCoreMessageValidatingItemProcessor,
                                                 EndDeviceItemWriter endDeviceItemWriter, ContentItemWriter contentItemWriter,
                                                 AccessPointItemWriter accessPointItemWriter,
                                                 StepDurationListener stepDurationListener,
                                                 LoggingRetryListener loggingRetryListener) throws Exception {
        // The BATCH_PROCESSOR_ prefix keeps this job's metadata apart from the two linker jobs,
        // which use their own prefixes.
        BatchJobRepositoryFactory repositoryFactory = repositoryFactory(batchDataSource, BatchJobRepositoryFactory.TablePrefix.BATCH_PROCESSOR_);
        JobRepository jobRepository = repositoryFactory.getObject();

        // Built here rather than as a bean; its two settings come from the file skip section of
        // the integration properties.
        LoggingSkipListener loggingSkipListener = new LoggingSkipListener();
        loggingSkipListener.setSkipFile(integrationProperties.getFile().getSkip().isEnable());
        loggingSkipListener.setSkipFilePath(integrationProperties.getFile().getSkip().getPath());

        // Each chunk of commit-interval items is read, processed and written in one transaction of
        // transactionManager, and the composite writer hands each chunk to the end device, content
        // and access point writers in that order. ValidationException and SkippableBatchException
        // are skipped until the skip limit is passed, after which the step fails.
        FaultTolerantStepBuilder<RequestCoreMessage, RequestCoreMessage> stepBuilder = new StepBuilder("processorStep", jobRepository)
                .<RequestCoreMessage, RequestCoreMessage>chunk(batchProperties.getProcessorJob().getCommitInterval(), transactionManager)
                .reader(requestCoreMessageReader)
                .processor(requestCoreMessageValidatingItemProcessor)
                .writer(new CompositeItemWriter<>(List.of(endDeviceItemWriter, contentItemWriter, accessPointItemWriter)))
                .faultTolerant()
                .skipLimit(batchProperties.getSkip().getLimit())
                .skip(ValidationException.class)
                .skip(SkippableBatchException.class)
                .listener(loggingRetryListener);
        // Further skippable exception classes from the properties are added to the builder before
        // the listeners are attached and the step is built.
        batchProperties.getSkip().getExceptions().forEach(stepBuilder::skip);
        Step step = stepBuilder
                .listener(stepDurationListener)
                .listener(loggingSkipListener)
                .build();

        // A single-step job whose listener gets the purge utils for the BATCH_PROCESSOR_ tables.
        Job job = new JobBuilder("processorJob", jobRepository)
                .listener(jobListener(new BatchJobListener(), repositoryFactory, jobMessageQueue))
                .start(step)
                .build();
        // The launcher runs this job on the processor job's own task executor.
        return new BatchJobLauncher(job, jobRepository, batchProperties.getProcessorJob().getTaskExecutor());
    }

    @Bean
    public BatchJobLauncher inboundLinkerJobLauncher(BatchDataSource batchDataSource, BatchProperties batchProperties,
                                                     PlatformTransactionManager transactionManager, JobMessageQueue jobMessageQueue,
                                                     AccessPointStatusUpdaterTasklet<?> accessPointStatusUpdaterTasklet,
                                                     EndDeviceStatusUpdaterTasklet<?> endDeviceStatusUpdaterTasklet) throws Exception {
        // Same setup as the processor job but with the inbound linker prefix; its steps update
        // access point status first, then end device status.
        BatchJobRepositoryFactory repositoryFactory = repositoryFactory(batchDataSource, BatchJobRepositoryFactory.TablePrefix.BATCH_INBOUNDLINKER_);
        JobRepository jobRepository = repositoryFactory.getObject();

        Job job = new JobBuilder("inboundLinkerJob", jobRepository)
                .listener(jobListener(new BatchJobListener(), repositoryFactory, jobMessageQueue))
                .start(steps(jobRepository, transactionManager, accessPointStatusUpdaterTasklet, endDeviceStatusUpdaterTasklet))
                .end()
                .build();
        return new BatchJobLauncher(job, jobRepository, batchProperties.getInboundLinkerJob().getTaskExecutor());
    }

    @Bean
    public BatchJobLauncher outboundLinkerJobLauncher(BatchDataSource batchDataSource, BatchProperties batchProperties,
                                                      PlatformTransactionManager transactionManager, JobMessageQueue jobMessageQueue,
                                                      AccessPointService<? extends AccessPoint> accessPointService,
                                                      GenerationContentMessageQueue generationContentMessageQueue,
                                                      AccessPointHandoffProcessorTasklet<?> accessPointHandoffProcessorTasklet,
                                                      AccessPointContractGeneratorTasklet<?> accessPointContractGeneratorTasklet,
                                                      AccessPointContractTransmitterTasklet<?> accessPointContractTransmitterTasklet) throws Exception {
        BatchJobRepositoryFactory repositoryFactory = repositoryFactory(batchDataSource, BatchJobRepositoryFactory.TablePrefix.BATCH_OUTBOUNDLINKER_);
        JobRepository jobRepository = repositoryFactory.getObject();

        // The outbound job uses OutboundLinkerJobListener, which also receives the access point
        // service and the generation content queue before the common wiring in jobListener.
        OutboundLinkerJobListener listener = new OutboundLinkerJobListener();
        listener.setAccessPointService(accessPointService);
        listener.setGenerationContentMessageQueue(generationContentMessageQueue);
        Job job = new JobBuilder("outboundLinkerJob", jobRepository)
                .listener(jobListener(listener, repositoryFactory, jobMessageQueue))
                .start(steps(jobRepository, transactionManager, accessPointHandoffProcessorTasklet,
                        accessPointContractGeneratorTasklet, accessPointContractTransmitterTasklet))
                .end()
                .build();
        return new BatchJobLauncher(job, jobRepository, batchProperties.getOutboundLinkerJob().getTaskExecutor());
    }

    /**
     * Each call makes a new factory with its own transaction manager over the batch DataSource;
     * the factory is not a container bean, so afterPropertiesSet is called here before the callers
     * use getObject or getUtils.
     */
    private static BatchJobRepositoryFactory repositoryFactory(BatchDataSource batchDataSource,
                                                               BatchJobRepositoryFactory.TablePrefix tablePrefix) throws Exception {
        BatchJobRepositoryFactory repositoryFactory = new BatchJobRepositoryFactory(batchDataSource, tablePrefix);
        repositoryFactory.setTransactionManager(new DataSourceTransactionManager(batchDataSource.getDataSource()));
        repositoryFactory.afterPropertiesSet();
        return repositoryFactory;
    }

    /**
     * Returns the same listener after wiring it, so the call can be passed straight to
     * JobBuilder.listener; the utils and the job repository share one table prefix.
     */
    private static BatchJobListener jobListener(BatchJobListener listener, BatchJobRepositoryFactory repositoryFactory,
                                                JobMessageQueue jobMessageQueue) {
        listener.setJobRepositoryUtils(repositoryFactory.getUtils());
        listener.setJobMessageQueue(jobMessageQueue);
        return listener;
    }

    /**
     * One step a tasklet, in order; a tasklet that exits with PREEMPTIVE_COMPLETION ends the job.
     */
    private static org.springframework.batch.core.job.flow.Flow steps(JobRepository jobRepository,
                                                                     PlatformTransactionManager transactionManager,
                                                                     AimsCoreTasklet... tasklets) {
        // Chains one step per tasklet. With tasklets A, B and C, A starts the flow, A's
        // PREEMPTIVE_COMPLETION exit ends it and A's ALL exit leads to B, and B leads to C the
        // same way; C, the last, gets no transitions of its own.
        FlowBuilder<org.springframework.batch.core.job.flow.Flow> flowBuilder = new FlowBuilder<>("steps");
        Step previous = null;
        for (AimsCoreTasklet tasklet : tasklets) {
            // Steps are named after the tasklet's declared class, with any proxy subclass removed
            // by getUserClass, so two tasklets of one class would share a step name.
            Step step = new StepBuilder(ClassUtils.getUserClass(tasklet).getSimpleName(), jobRepository)
                    .tasklet(tasklet, transactionManager)
                    .build();
            if (previous == null)
                flowBuilder.start(step);
            else
                flowBuilder.from(previous).on(AimsCoreTasklet.PREEMPTIVE_COMPLETION.getExitCode()).end()
                        .from(previous).on(AimsCoreTasklet.ALL.getExitCode()).to(step);
            // previous holds the step from which the next tasklet's transitions start.
            previous = step;
        }
        return flowBuilder.build();
    }
}
