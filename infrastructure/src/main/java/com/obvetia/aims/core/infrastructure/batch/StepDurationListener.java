/*
 * Step-scoped Spring Batch listener that times each step. beforeStep starts a ConcurrentStopWatch
 * entry, and afterStep stops it and logs the duration. The key joins step name and job execution
 * id, so the same step in separate job executions gets separate timers.
 */
package com.obvetia.aims.core.infrastructure.batch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.AfterStep;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.util.Assert;

/**
 * Quick and dirty stop watch to time steps
 */
@BatchListener()
@StepScope
public class StepDurationListener {
	//~ Static variables / initializers ----------------------------------------

	private static final Logger log = LoggerFactory.getLogger(StepDurationListener.class);

	//~ Public methods ---------------------------------------------------------

	@BeforeStep
	public void beforeStep(final StepExecution stepExecution) {
		Assert.notNull(stepExecution, "StepExecution must not be null.");
		// The key is plain concatenation, e.g. step "load" in execution 42 becomes "load42".
		ConcurrentStopWatch.start(stepExecution.getStepName() + stepExecution.getJobExecutionId());
	}

	@AfterStep
	public ExitStatus afterStep(final StepExecution stepExecution) {
		Assert.notNull(stepExecution, "StepExecution must not be null.");

		final String stepName = stepExecution.getStepName();
		final Long jobExecutionId = stepExecution.getJobExecutionId();
		// stop removes the entry, so each timer is read once, and a missing beforeStep for this
		// key makes the lookup fail.
		final long durationNanos = ConcurrentStopWatch.stop(stepName + jobExecutionId);

		log.info("[StepName={}, JobExecutionId={}] StepDuration: {}.", stepName, jobExecutionId,
			ConcurrentStopWatch.toFormattedString(durationNanos));

		// Returns the step's own exit status, so this listener never changes how the step ends.
		return stepExecution.getExitStatus();
	}
}
