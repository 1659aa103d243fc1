/*
 * Runs one batch step that removes the value under the message key from the job execution context
 * and passes it to the injected end device status updater.
 */
package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.infrastructure.batch.AimsCoreTasklet;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.infrastructure.batch.Tasklet;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;

@Tasklet
public class EndDeviceStatusUpdaterTasklet<T extends EndDevice> implements AimsCoreTasklet {

    @Autowired
    private EndDeviceStatusUpdater<T> updater;

    @Override
    public RepeatStatus execute(final @NonNull StepContribution contribution,
            final @NonNull ChunkContext chunkContext) {

        // Removing the entry keeps the message from staying in the context after this step. If the
        // entry is absent, the updater receives null. Exceptions from the updater propagate out of
        // the step.
        updater.update(getJobExecutionContext(chunkContext).remove(MessageEndPointChain.MESSAGE_KEY));
        return RepeatStatus.FINISHED;
    }

}
