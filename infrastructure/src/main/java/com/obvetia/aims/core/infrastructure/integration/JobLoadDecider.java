/*
 * JDBC polling adapter that decides when a job's messages may be loaded. It is built only through
 * its Builder, which checks its required dependencies. The query looks for job_message rows of the
 * launcher's job that still have load sequence 0. When the launcher can launch and a row is found,
 * the row mapper assigns a new load sequence through JobMessageQueue. The exposed PollerMetadata
 * polls on a trigger that switches between idle and active periods.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.infrastructure.batch.BatchJobLauncher;

import java.util.List;
import java.util.OptionalLong;

import javax.sql.DataSource;

import lombok.Getter;

import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.integration.aop.SimpleActiveIdleReceiveMessageAdvice;
import org.springframework.integration.jdbc.JdbcPollingChannelAdapter;
import org.springframework.integration.scheduling.PollerMetadata;
import org.springframework.integration.util.DynamicPeriodicTrigger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * @see JdbcPollingChannelAdapter
 */
public class JobLoadDecider extends JdbcPollingChannelAdapter {
    /**
     * One row is enough to decide, so the query is capped at a single row and the mapper checks
     * for row 1.
     */
    private static final int ROWMAPPER_MAXROWS = 1;

    /**
     * Meant to be registered as the poller for this adapter; its trigger, advice chain and
     * one-message limit are set in build.
     */
    @Getter
    private final PollerMetadata poller = new PollerMetadata();


    public static Builder builder() { return new Builder(); }

    /**
     * Private so that instances are created only through the Builder.
     */
    private JobLoadDecider(DataSource dataSource, String selectQuery) { super(dataSource, selectQuery); }


    public static class Builder {

        private DataSource dataSource;
        private JobLauncher jobLauncher;
        private JobMessageQueue jobMessageQueue;

        private long activePollPeriod;
        private long idlePollPeriod;


        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder jobLauncher(JobLauncher jobLauncher) {
            this.jobLauncher = jobLauncher;
            return this;
        }

        public Builder jobMessageQueue(JobMessageQueue jobMessageQueue) {
            this.jobMessageQueue = jobMessageQueue;
            return this;
        }

        public Builder activePollPeriod(long activePollPeriod) {
            this.activePollPeriod = activePollPeriod;
            return this;
        }

        public Builder idlePollPeriod(long idlePollPeriod) {
            this.idlePollPeriod = idlePollPeriod;
            return this;
        }

        public JobLoadDecider build() {
            Assert.notNull(dataSource, "DataSource must not be null.");
            Assert.notNull(jobLauncher, "JobLauncher must not be null.");
            Assert.notNull(jobMessageQueue, "JobMessageQueue must not be null.");

            // jobLauncher must be a BatchJobLauncher, or this cast throws ClassCastException. Its
            // job name is placed into the query text.
            final var decider = new JobLoadDecider(dataSource, StringUtils.replace("SELECT id FROM job_message WHERE job_name='%JOBNAME%' AND load_sequence=0", "%JOBNAME%", ((BatchJobLauncher) jobLauncher).getJobName().name()));

            decider.setMaxRows(ROWMAPPER_MAXROWS);
            // Assigns a load sequence only when the launcher can launch and the current row is the
            // first; in every other case it returns an empty OptionalLong.
            decider.setRowMapper((rs, rowNum) -> {
                if (((BatchJobLauncher) jobLauncher).isLaunchable() && (rs.getRow() == ROWMAPPER_MAXROWS)) {
                    return OptionalLong.of(jobMessageQueue.assignLoadSequence());
                }
                else {
                    return OptionalLong.empty();
                }
            });

            // The trigger starts at the idle period. The advice switches it to activePollPeriod
            // after a poll that yields a message and back to idle after an empty poll.
            final var trigger = new DynamicPeriodicTrigger(idlePollPeriod);
            final var advice = new SimpleActiveIdleReceiveMessageAdvice(trigger);

            advice.setActivePollPeriod(activePollPeriod);

            // JdbcPollingChannelAdapter with PollerMetadata
            decider.poller.setTrigger(trigger);
            decider.poller.setAdviceChain(List.of(advice));
            // Limits each poll to one message, so at most one load sequence is assigned per poll.
            decider.poller.setMaxMessagesPerPoll(1);

            return decider;
        }
    }
}
