/*
 * Runs one batch step that hands the value under the message key to the injected status updater. A
 * non-empty result, keyed by access point id, replaces that value. A null or empty result leaves
 * the context unchanged and sets the step's exit status to preemptive completion.
 */
package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.batch.AimsCoreTasklet;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.infrastructure.batch.Tasklet;

import java.util.Map;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;

/**
 * @param <T> the type of entity
 */
@Tasklet
public class AccessPointStatusUpdaterTasklet<T extends AccessPoint> implements AimsCoreTasklet {

    @Autowired
    private AccessPointStatusUpdater<T> updater;

    @Override
    public RepeatStatus execute(final @NonNull StepContribution stepContribution,
            final @NonNull ChunkContext chunkContext) {

        final Map<Long, ?> map = updater.update(getJobExecutionContext(chunkContext).get(MessageEndPointChain.MESSAGE_KEY));

        if (map != null && !map.isEmpty()) {
            // The status map overwrites the message, so steps after this one read access point ids
            // with their status lists instead of the raw message.
            getJobExecutionContext(chunkContext).put(MessageEndPointChain.MESSAGE_KEY, map);
        }
        else {
            stepContribution.setExitStatus(AimsCoreTasklet.PREEMPTIVE_COMPLETION);
        }

        return RepeatStatus.FINISHED;
    }

}
