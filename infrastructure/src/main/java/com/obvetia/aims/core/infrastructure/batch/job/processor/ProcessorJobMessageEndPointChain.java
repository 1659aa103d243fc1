/*
 * Feeds the processor batch job from two channels. Files arriving on the file channel are parsed
 * as arrays of request messages, queued for the processor job, and then backed up or deleted. Load
 * sequences arriving on the load channel cause the queued messages for that sequence to be loaded,
 * and one job is launched per message. The job queue, object mapper and job launcher come from the
 * parent chain, while the backup operator is injected here.
 */
package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.BatchJobParameters;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.infrastructure.integration.JobMessage;
import com.obvetia.aims.core.property.BatchProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Collection;
import java.util.OptionalLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.retry.annotation.Retryable;

/**
 * The Class ProcessorJobMessageEndPointChain.
 *
 * @see MessageEndPointChain
 */
public class ProcessorJobMessageEndPointChain extends MessageEndPointChain<Collection<JobMessage>> {

    /**
     * Logger
     */
    private static final Logger log =
            LoggerFactory.getLogger(ProcessorJobMessageEndPointChain.class);

    /**
     * The FileBackupOperator.
     *
     * @see FileBackupOperator
     */
    @Autowired
    private FileBackupOperator fileBackupOperator;

    /**
     * Register processor job messages. (File Channel)
     *
     * @param payload the inbound message
     * @throws IOException if an I/O error occurs
     */
    @ServiceActivator(inputChannel = "fileInboundChannel")
    @Retryable(interceptor = "retryInterceptor")
    public void registerProcessorJobMessages(final File payload) throws IOException {
        // NOFOLLOW_LINKS checks a symbolic link itself rather than its target. Requiring exists to
        // be true and notExists to be false means that a payload whose existence cannot be
        // confirmed is skipped without error.
        if (Files.exists(payload.toPath(), LinkOption.NOFOLLOW_LINKS)
                && !Files.notExists(payload.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            // The whole file is parsed into one array and queued before any backup. A parse error
            // therefore leaves the file in place and reaches the retry interceptor.
            jobMessageQueue.registerMessage(BatchProperties.JobName.PROCESSORJOB,
                    objectMapper.readValue(payload, RequestCoreMessage[].class));
            // Backup runs only after registration succeeds. A failure here can make a retried call
            // queue the same file again.
            fileBackupOperator.backup(payload);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Launching JobParameters by deQueue load sequence and job message(including endDevice
     * message) values.
     */
    @Override
    @ServiceActivator(inputChannel = "processorJobLoadChannel")
    public void launchingGateway(final OptionalLong loadSequence) {
        // An empty load sequence does nothing. Each loaded message starts its own job run, with
        // the load sequence, the message id and the message itself as parameters.
        loadSequence.ifPresent(sequence -> jobMessageQueue.loadMessages(sequence, this)
                .forEach(message -> {
                    try {
                        jobLauncher.run(BatchJobParameters.builder()
                                .addLoadSequence(sequence)
                                .addLong(ID_KEY, message.getId())
                                .addMessage(message.getMessage())
                                .toJobParameters());
                    }
                    catch (final JobExecutionAlreadyRunningException e) {
                        // A job that is already running is only logged, and its message is then
                        // dropped from the queue so it is not loaded again. Any other unchecked
                        // exception leaves the forEach, and the remaining messages are not
                        // launched.
                        log.error("", e);
                        jobMessageQueue.removeMessage(message.getId());
                    }
                }));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<JobMessage> transformStream(final Stream<JobMessage> messageStream) {
        // Stream.toList returns an unmodifiable list, so callers cannot add to or remove from the
        // result.
        return messageStream.toList();
    }

}
