/*
 * Extends Spring Batch's JobLauncher with a run that takes only parameters and may throw
 * JobExecutionAlreadyRunningException, plus a check of whether a launch can proceed now.
 */
package com.obvetia.aims.core.infrastructure.batch;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;

public interface AimsCoreJobLauncher extends JobLauncher {
	/**
	 * Key under which BatchJobParameters.Builder stores the launch time in epoch seconds.
	 */
	String LAUNCHTIME_KEY = "launchtime";

	JobExecution run(final JobParameters jobParameters) throws JobExecutionAlreadyRunningException;

	boolean isLaunchable();

}
