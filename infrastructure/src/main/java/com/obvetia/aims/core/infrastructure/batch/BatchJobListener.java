/*
 * Cleans up after each Spring Batch job run. It first drops the message entry from the job's
 * execution context. On some executions it also purges old executions through
 * BatchJobRepositoryUtils. It then either removes or recovers the run's messages in
 * JobMessageQueue, depending on whether the job completed. Both collaborators come in through
 * setters and must be set before afterJob runs.
 */
package com.obvetia.aims.core.infrastructure.batch;

import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.property.AimsCoreProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

@SuppressWarnings({"CdiManagedBeanInconsistencyInspection", "PrivateFieldCanBeLocal"})
public class BatchJobListener implements JobExecutionListener {
    //~ Static variables / initializers ----------------------------------------

    private static final Logger log = LoggerFactory.getLogger(BatchJobListener.class);

    //~ Instance variables -----------------------------------------------------

    private BatchJobRepositoryUtils jobRepositoryUtils;

    protected JobMessageQueue jobMessageQueue;

    //~ Public methods ---------------------------------------------------------

    @Override
    public void afterJob(final JobExecution jobExecution) {
        // Drops the object stored under MESSAGE_KEY from the job context; remove does nothing when
        // the key is absent.
        jobExecution.getExecutionContext().remove(MessageEndPointChain.MESSAGE_KEY);

        // Purges only when the execution id is a multiple of twice LOGICAL_THREAD_COUNT; e.g. with
        // a count of 4, ids 8, 16 and 24 trigger a purge and all others skip it.
        if (jobExecution.getId() % (AimsCoreProperties.LOGICAL_THREAD_COUNT * 2L) == 0) {
            this.jobRepositoryUtils.purgeJobExecutions();
        }

        // Any status other than COMPLETED, such as FAILED or STOPPED, is logged as abnormal and
        // sends the run's messages to recoverMessages instead of removeMessages.
        if (jobExecution.getStatus() == BatchStatus.COMPLETED) {
            this.jobMessageQueue.removeMessages(jobExecution);
        } else {
            log.warn("Abnormal Job Termination: {}", jobExecution);
            this.jobMessageQueue.recoverMessages(jobExecution);
        }
    }

    public void setJobRepositoryUtils(final BatchJobRepositoryUtils jobRepositoryUtils) {
        this.jobRepositoryUtils = jobRepositoryUtils;
    }

    public void setJobMessageQueue(final JobMessageQueue jobMessageQueue) {
        this.jobMessageQueue = jobMessageQueue;
    }

}
