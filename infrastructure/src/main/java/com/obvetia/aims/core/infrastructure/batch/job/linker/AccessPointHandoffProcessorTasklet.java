/*
 * Runs one batch step that passes the id set under the message key through the injected handoff
 * processor. The processor's result replaces the stored ids. When that result is empty, the step's
 * exit status is set to preemptive completion.
 */
package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.batch.AimsCoreTasklet;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.infrastructure.batch.Tasklet;

import java.util.Set;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;

@Tasklet
public class AccessPointHandoffProcessorTasklet<T extends AccessPoint> implements AimsCoreTasklet {

    @Autowired
    private AccessPointHandoffProcessor<T> processor;

    @Override
    @SuppressWarnings("unchecked")
    public RepeatStatus execute(final @NonNull StepContribution stepContribution,
            final @NonNull ChunkContext chunkContext) {

        final Set<Long> ids = processor
                .process((Set<Long>) getJobExecutionContext(chunkContext).get(MessageEndPointChain.MESSAGE_KEY));

        // The processor must return a non-null set, because isEmpty is called on it directly.
        if (ids.isEmpty()) {
            stepContribution.setExitStatus(AimsCoreTasklet.PREEMPTIVE_COMPLETION);
        }

        // This write happens even for an empty set, so later steps see only the filtered ids and
        // never the original ones.
        getJobExecutionContext(chunkContext).put(MessageEndPointChain.MESSAGE_KEY, ids);
        return RepeatStatus.FINISHED;
    }

}
