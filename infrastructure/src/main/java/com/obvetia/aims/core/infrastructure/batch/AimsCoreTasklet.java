/*
 * Extends the Spring Batch tasklet contract with two shared exit statuses and a shortcut from a
 * chunk context to the job-level execution context.
 */
package com.obvetia.aims.core.infrastructure.batch;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.item.ExecutionContext;

public interface AimsCoreTasklet extends org.springframework.batch.core.step.tasklet.Tasklet {

	/**
	 * Exit status whose code is the wildcard "*".
	 */
	ExitStatus ALL = new ExitStatus("*");
	ExitStatus PREEMPTIVE_COMPLETION = new ExitStatus("PREEMPTIVE_COMPLETION");

	/**
	 * Walks from the chunk to its step execution and then to the job execution, so values stored
	 * here are shared by every step of the same job run, not kept per step.
	 */
	default ExecutionContext getJobExecutionContext(final ChunkContext chunkContext) {
		return chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext();
	}

}
