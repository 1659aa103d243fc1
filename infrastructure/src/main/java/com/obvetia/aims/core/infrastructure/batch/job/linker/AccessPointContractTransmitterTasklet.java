/*
 * Runs one batch step that takes the contracts out of the job execution context and hands them to
 * the injected transmitter. Any exception from the transmitter is logged and sets the step's exit
 * status to FAILED instead of propagating. The step reports FINISHED on both paths.
 */
package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.batch.AimsCoreTasklet;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.infrastructure.batch.Tasklet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;

/**
 * @param <T> the type of entity
 */
@Tasklet
public class AccessPointContractTransmitterTasklet<T extends AccessPoint> implements AimsCoreTasklet {

    private static final Logger log = LoggerFactory.getLogger(AccessPointContractTransmitterTasklet.class);

    @Autowired
    private AccessPointContractTransmitter<T> transmitter;

    @Override
    public RepeatStatus execute(final @NonNull StepContribution stepContribution,
            final @NonNull ChunkContext chunkContext) {

        try {
            // remove both reads and clears the entry, so the contracts are gone from the context
            // even when transmission fails. If no contracts were stored, for example after a
            // preemptive completion, the transmitter receives null.
            transmitter.transmit(getJobExecutionContext(chunkContext).remove(MessageEndPointChain.CONTRACTS_KEY));
        }
        catch (Exception e) {
            log.error("Transmitting the contracts failed", e);
            // Setting the exit status instead of rethrowing lets the step end normally while the
            // job still sees a failed result.
            stepContribution.setExitStatus(ExitStatus.FAILED);
        }

        return RepeatStatus.FINISHED;
    }

}
