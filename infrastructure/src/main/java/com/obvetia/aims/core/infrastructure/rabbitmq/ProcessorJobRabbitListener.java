/*
 * Consumes batches of processor-job request messages from a RabbitMQ queue, registers them for the
 * processor job, then backs them up through the file backup operator. Exceptions from either step
 * go to the error handler named in the listener annotation.
 */
package com.obvetia.aims.core.infrastructure.rabbitmq;

import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.job.processor.FileBackupOperator;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.property.BatchProperties;

import java.io.IOException;
import java.util.Collection;

import org.springframework.amqp.rabbit.annotation.Argument;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessorJobRabbitListener implements AimsCoreRabbitListener<Collection<RequestCoreMessage>> {

    @Autowired
    private JobMessageQueue jobMessageQueue;

    @Autowired
    private FileBackupOperator fileBackupOperator;

    @Override
    @RabbitListener(queuesToDeclare =
    @Queue(name = "${aims-core.rabbitmq.queue.routing-key.processor-job}",
            arguments = @Argument(name = "x-queue-type", value = "${aims-core.rabbitmq.queue.type}")),
            errorHandler = "processorJobRabbitListenerErrorHandler")
    public void processMessage(Collection<RequestCoreMessage> messages) throws IOException {
        // Registration runs before backup, so a failed backup leaves the batch already registered.
        jobMessageQueue.registerMessage(BatchProperties.JobName.PROCESSORJOB,messages);
        fileBackupOperator.backup(messages);
    }
}
