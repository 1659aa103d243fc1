package com.obvetia.aims.core.infrastructure.batch;

import com.obvetia.aims.core.property.AimsCoreProperties;
import com.obvetia.aims.core.property.BatchProperties;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.Assert;

/**
 * Launcher of one job ({@link BatchProperties.JobName}), with the job's own JobRepository and thread pool.
 */
public class BatchJobLauncher implements AimsCoreJobLauncher, DisposableBean {
    //~ Static variables / initializers ----------------------------------------

    private static final Logger log = LoggerFactory.getLogger(BatchJobLauncher.class);

    //~ Instance variables -----------------------------------------------------

    private final BatchProperties.JobName jobName;
    private final Job job;
    private final JobRepository jobRepository;
    private final ThreadPoolTaskExecutor taskExecutor;

    //~ Constructors -----------------------------------------------------------

    /**
     * @param job the job, named after its JobName ("processorJob" for PROCESSORJOB), built on jobRepository
     * @param jobRepository the job's own JobRepository
     * @param taskExecutor the scale of the job's thread pool (factors of the logical thread count)
     */
    public BatchJobLauncher(final Job job, final JobRepository jobRepository,
        final BatchProperties.TaskExecutor taskExecutor) {
        Assert.notNull(job, "Job must not be null.");
        Assert.notNull(jobRepository, "JobRepository must not be null.");
        Assert.notNull(taskExecutor, "TaskExecutor properties must not be null.");

        // The job name, upper-cased, must name a JobName constant; otherwise valueOf throws
        // IllegalArgumentException here.
        this.jobName = BatchProperties.JobName.valueOf(job.getName().toUpperCase());
        this.job = job;
        this.jobRepository = jobRepository;

        // With 8 logical threads and factors 0.5 and 2, core is 4 and max is 16. Max is held at
        // least at core and at least 1, because ThreadPoolExecutor refuses a smaller max. Core may
        // truncate to 0.
        final int corePoolSize = (int) (AimsCoreProperties.LOGICAL_THREAD_COUNT * taskExecutor.getCorePoolScaleFactor());
        final int maxPoolSize = Math.max(1, Math.max(corePoolSize,
            (int) (AimsCoreProperties.LOGICAL_THREAD_COUNT * taskExecutor.getMaxPoolScaleFactor())));

        this.taskExecutor = new ThreadPoolTaskExecutor();
        this.taskExecutor.setCorePoolSize(corePoolSize);
        this.taskExecutor.setMaxPoolSize(maxPoolSize);
        this.taskExecutor.setQueueCapacity(taskExecutor.getQueueCapacity());
        this.taskExecutor.setThreadNamePrefix(this.jobName.getThreadNamePrefix());
        // A launch the pool rejects runs in the caller's thread, so that its loaded messages are not left behind
        this.taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // The pool is started here, so it is ready before the first run.
        this.taskExecutor.initialize();
    }

    //~ Public methods ---------------------------------------------------------

    /**
     * Launches this launcher's job.
     *
     * @param jobParameters the parameters; the message of {@link BatchJobParameters} goes into the job ExecutionContext
     * @return the launched JobExecution
     * @throws JobExecutionAlreadyRunningException if the job instance is already running
     */
    @Override
    public JobExecution run(final JobParameters jobParameters) throws JobExecutionAlreadyRunningException {
        // Checked launch failures other than "already running" become unchecked, carrying the job
        // name and parameters.
        try {
            return this.run(this.job, jobParameters);

        } catch (final JobRestartException | JobInstanceAlreadyCompleteException | JobParametersInvalidException e) {
            throw new IllegalStateException("Job cannot be launched: [name=" + this.job.getName() + ", parameters="
                                            + jobParameters + "]", e);
        }
    }

    @Override
    public JobExecution run(final Job job, final JobParameters jobParameters)
        throws JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException,
        JobParametersInvalidException {
        Assert.notNull(job, "Job must not be null.");
        Assert.notNull(jobParameters, "JobParameters must not be null.");

        // Validated before an execution is created, so invalid parameters leave no JobExecution in
        // the repository.
        job.getJobParametersValidator().validate(jobParameters);

        // Spring Batch throws here if the instance is already running or already complete.
        final JobExecution jobExecution = this.jobRepository.createJobExecution(job.getName(), jobParameters);

        // Tasklets and listeners read the message from the job ExecutionContext
        if (jobParameters instanceof final BatchJobParameters batchJobParameters
            && batchJobParameters.getMessage() != null) {
            jobExecution.getExecutionContext().put(MessageEndPointChain.MESSAGE_KEY, batchJobParameters.getMessage());
        }

        // Returns at once, and the pool thread updates the execution's status later. A rejected
        // launch runs here instead, so run() returns only after the job ends. After destroy() the
        // policy discards the task, and the returned execution is never executed.
        this.taskExecutor.execute(() -> {
            log.info("Job: [{}] launched with the following parameters: [{}]", job.getName(), jobParameters);
            job.execute(jobExecution);
            log.info("Job: [{}] completed with the following parameters: [{}] and the following status: [{}]",
                job.getName(), jobParameters, jobExecution.getStatus());
        });

        return jobExecution;
    }

    /**
     * A job can be launched while the pool has a thread for it.
     *
     * @return true if the launched jobs not yet finished are fewer than the pool's threads
     */
    @Override
    public boolean isLaunchable() {
        final ThreadPoolExecutor executor = this.taskExecutor.getThreadPoolExecutor();

        // With a max of 16, 10 active and 5 queued, 15 < 16 means the job is launchable.
        return executor.getActiveCount() + executor.getQueue().size() < executor.getMaximumPoolSize();
    }

    @Override
    public void destroy() {
        this.taskExecutor.shutdown();
    }

    //~ Accessor methods -------------------------------------------------------

    /**
     * Return the jobName value.
     *
     * @return the jobName value
     */
    public BatchProperties.JobName getJobName() {
        return this.jobName;
    }
}
