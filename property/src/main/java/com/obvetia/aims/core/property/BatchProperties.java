/*
 * Binds the keys under aims-core.batch into a tree of settings for an embedded database, three
 * polling jobs, their thread pools and skip handling. The constructor builds every nested object
 * up front. A getter therefore returns a ready object with defaults even when configuration names
 * none of its keys, and binding overwrites only the fields it finds. ProcessorJob,
 * InboundLinkerJob and OutboundLinkerJob share the same poll fields, and each holds its own
 * TaskExecutor instance. JobName pairs each of the three jobs with a thread name prefix. The class
 * carries @Validated, which asks Spring Boot to check the Jakarta constraints declared on the
 * bound fields.
 */
package com.obvetia.aims.core.property;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;
import org.springframework.validation.annotation.Validated;

/**
 * Marked as a component as well as bound from configuration, so when its package is scanned other
 * beans can inject it directly.
 */
@Component
@ConfigurationProperties(BatchProperties.PREFIX)
@Validated
public class BatchProperties
        extends AimsCoreProperties {

    public static final String TYPE = "batch";
    /**
     * Hides the parent PREFIX and yields aims-core.batch. Concatenating constants keeps the value
     * a compile-time constant, which the annotation argument above requires.
     */
    public static final String PREFIX = AimsCoreProperties.PREFIX + "." + TYPE;

    private EmbeddedDatabase embeddedDatabase;
    private ProcessorJob processorJob;
    private InboundLinkerJob inboundLinkerJob;
    private OutboundLinkerJob outboundLinkerJob;
    private Skip skip;

    /**
     * Eager creation lets callers chain getters such as getProcessorJob().getTaskExecutor()
     * without null checks.
     */
    public BatchProperties() {

        super();
        this.embeddedDatabase = new EmbeddedDatabase();
        this.processorJob = new ProcessorJob();
        this.inboundLinkerJob = new InboundLinkerJob();
        this.outboundLinkerJob = new OutboundLinkerJob();
        this.skip = new Skip();
    }

    public EmbeddedDatabase getEmbeddedDatabase() {

        return this.embeddedDatabase;
    }

    public ProcessorJob getProcessorJob() {

        return this.processorJob;
    }

    public InboundLinkerJob getInboundLinkerJob() {

        return this.inboundLinkerJob;
    }

    public OutboundLinkerJob getOutboundLinkerJob() {

        return this.outboundLinkerJob;
    }

    public Skip getSkip() {

        return this.skip;
    }

    /**
     * Each setter stores the given object as is, with no null check, so passing null replaces the
     * default built in the constructor and later getter chains through it throw
     * NullPointerException.
     */
    public void setEmbeddedDatabase(final EmbeddedDatabase embeddedDatabase) {

        this.embeddedDatabase = embeddedDatabase;
    }

    public void setProcessorJob(final ProcessorJob processorJob) {

        this.processorJob = processorJob;
    }

    public void setInboundLinkerJob(final InboundLinkerJob inboundLinkerJob) {

        this.inboundLinkerJob = inboundLinkerJob;
    }

    public void setOutboundLinkerJob(final OutboundLinkerJob outboundLinkerJob) {

        this.outboundLinkerJob = outboundLinkerJob;
    }

    public void setSkip(final Skip skip) {

        this.skip = skip;
    }

    /**
     * Maps each of the three jobs to the name prefix for its executor threads; every value ends in
     * a hyphen.
     */
    public enum JobName {
        PROCESSORJOB("processorJobTaskExecutor-"),
        INBOUNDLINKERJOB("inboundLinkerJobTaskExecutor-"),
        OUTBOUNDLINKERJOB("outboundLinkerJobTaskExecutor-");

        private final String threadNamePrefix;

        JobName(final String threadNamePrefix) {

            this.threadNamePrefix = threadNamePrefix;
        }

        public String getThreadNamePrefix() {

            return this.threadNamePrefix;
        }
    }

    /**
     * Embedded database settings: disabled and with a null type by default, while the connection
     * string starts as batch_db until configuration overrides it.
     */
    public static class EmbeddedDatabase {

        private boolean enabled;
        private String type;
        private String connectionString;

        public EmbeddedDatabase() {

            this.connectionString = "batch_db";
        }

        public boolean isEnabled() {

            return this.enabled;
        }

        public String getType() {

            return this.type;
        }

        public String getConnectionString() {

            return this.connectionString;
        }

        public void setEnabled(final boolean enabled) {

            this.enabled = enabled;
        }

        public void setType(final String type) {

            this.type = type;
        }

        public void setConnectionString(final String connectionString) {

            this.connectionString = connectionString;
        }
    }

    /**
     * Defaults: idle period 5000, active period 1000, and a commit interval derived from the
     * processor count when the object is built.
     */
    public static class ProcessorJob {

        @Min(500)
        private long idlePollPeriod;
        @Min(500)
        private long activePollPeriod;
        @Min(1)
        private int maxMessagesPerPoll;
        private int commitInterval;
        private TaskExecutor taskExecutor;

        public ProcessorJob() {

            this.idlePollPeriod = 5000;
            this.activePollPeriod = 1000;
            // One less than the available processors, floored at 1. For example, 8 processors give
            // 7, while 1 processor gives max(1, 0) = 1. The runtime is queried each time an
            // instance is built, rather than reading LOGICAL_THREAD_COUNT.
            this.commitInterval = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
            // Each job gets its own TaskExecutor instance, so configuring one job's pool does not
            // change the others.
            this.taskExecutor = new TaskExecutor();
        }

        public long getIdlePollPeriod() {

            return this.idlePollPeriod;
        }

        public long getActivePollPeriod() {

            return this.activePollPeriod;
        }

        public int getMaxMessagesPerPoll() {

            return this.maxMessagesPerPoll;
        }

        public int getCommitInterval() {

            return this.commitInterval;
        }

        public TaskExecutor getTaskExecutor() {

            return this.taskExecutor;
        }

        public void setIdlePollPeriod(final long idlePollPeriod) {

            this.idlePollPeriod = idlePollPeriod;
        }

        public void setActivePollPeriod(final long activePollPeriod) {

            this.activePollPeriod = activePollPeriod;
        }

        public void setMaxMessagesPerPoll(final int maxMessagesPerPoll) {

            this.maxMessagesPerPoll = maxMessagesPerPoll;
        }

        public void setCommitInterval(final int commitInterval) {

            this.commitInterval = commitInterval;
        }

        public void setTaskExecutor(final TaskExecutor taskExecutor) {

            this.taskExecutor = taskExecutor;
        }
    }

    /**
     * Same poll fields and defaults as ProcessorJob, without a commit interval.
     */
    public static class InboundLinkerJob {

        @Min(500)
        private long idlePollPeriod;
        @Min(500)
        private long activePollPeriod;
        @Min(1)
        private int maxMessagesPerPoll;
        private TaskExecutor taskExecutor;

        public InboundLinkerJob() {

            this.idlePollPeriod = 5000;
            this.activePollPeriod = 1000;
            this.taskExecutor = new TaskExecutor();
        }

        public long getIdlePollPeriod() {

            return this.idlePollPeriod;
        }

        public long getActivePollPeriod() {

            return this.activePollPeriod;
        }

        public int getMaxMessagesPerPoll() {

            return this.maxMessagesPerPoll;
        }

        public TaskExecutor getTaskExecutor() {

            return this.taskExecutor;
        }

        public void setIdlePollPeriod(final long idlePollPeriod) {

            this.idlePollPeriod = idlePollPeriod;
        }

        public void setActivePollPeriod(final long activePollPeriod) {

            this.activePollPeriod = activePollPeriod;
        }

        public void setMaxMessagesPerPoll(final int maxMessagesPerPoll) {

            this.maxMessagesPerPoll = maxMessagesPerPoll;
        }

        public void setTaskExecutor(final TaskExecutor taskExecutor) {

            this.taskExecutor = taskExecutor;
        }
    }

    /**
     * Adds limits on handoff count, contract count and total contract size to the shared poll
     * settings, with the same 5000 and 1000 poll defaults.
     */
    public static class OutboundLinkerJob {

        @Min(500)
        private long idlePollPeriod;
        @Min(500)
        private long activePollPeriod;
        @Min(1)
        private int maxMessagesPerPoll;
        @Min(1)
        private int maxHandoffCount;
        /**
         * DataSize accepts values such as 10MB or a plain number, which Spring reads as bytes; it
         * stays null unless configured.
         */
        private DataSize maxContractSize;
        @Min(1)
        private int maxContractCount;
        private TaskExecutor taskExecutor;

        public OutboundLinkerJob() {

            this.idlePollPeriod = 5000;
            this.activePollPeriod = 1000;
            this.taskExecutor = new TaskExecutor();
        }

        public long getIdlePollPeriod() {

            return this.idlePollPeriod;
        }

        public long getActivePollPeriod() {

            return this.activePollPeriod;
        }

        public int getMaxMessagesPerPoll() {

            return this.maxMessagesPerPoll;
        }

        public int getMaxHandoffCount() {

            return this.maxHandoffCount;
        }

        public DataSize getMaxContractSize() {

            return this.maxContractSize;
        }

        public int getMaxContractCount() {

            return this.maxContractCount;
        }

        public TaskExecutor getTaskExecutor() {

            return this.taskExecutor;
        }

        public void setIdlePollPeriod(final long idlePollPeriod) {

            this.idlePollPeriod = idlePollPeriod;
        }

        public void setActivePollPeriod(final long activePollPeriod) {

            this.activePollPeriod = activePollPeriod;
        }

        public void setMaxMessagesPerPoll(final int maxMessagesPerPoll) {

            this.maxMessagesPerPoll = maxMessagesPerPoll;
        }

        public void setMaxHandoffCount(final int maxHandoffCount) {

            this.maxHandoffCount = maxHandoffCount;
        }

        public void setMaxContractSize(final DataSize maxContractSize) {

            this.maxContractSize = maxContractSize;
        }

        public void setMaxContractCount(final int maxContractCount) {

            this.maxContractCount = maxContractCount;
        }

        public void setTaskExecutor(final TaskExecutor taskExecutor) {

            this.taskExecutor = taskExecutor;
        }
    }

    /**
     * Pool sizing settings, one instance per job. Both scale factors default to 1, and the queue
     * capacity defaults to Integer.MAX_VALUE, the largest int, which is 2147483647.
     */
    public static class TaskExecutor {

        @PositiveOrZero
        private float corePoolScaleFactor;
        @Min(1L)
        private float maxPoolScaleFactor;
        @PositiveOrZero
        private int queueCapacity;

        public TaskExecutor() {

            this.corePoolScaleFactor = 1;
            this.maxPoolScaleFactor = 1;
            this.queueCapacity = Integer.MAX_VALUE;
        }

        public float getCorePoolScaleFactor() {

            return this.corePoolScaleFactor;
        }

        public float getMaxPoolScaleFactor() {

            return this.maxPoolScaleFactor;
        }

        public int getQueueCapacity() {

            return this.queueCapacity;
        }

        public void setCorePoolScaleFactor(final float corePoolScaleFactor) {

            this.corePoolScaleFactor = corePoolScaleFactor;
        }

        public void setMaxPoolScaleFactor(final float maxPoolScaleFactor) {

            this.maxPoolScaleFactor = maxPoolScaleFactor;
        }

        public void setQueueCapacity(final int queueCapacity) {

            this.queueCapacity = queueCapacity;
        }
    }

    /**
     * Skip settings: the limit defaults to 0, and the exception list starts empty but mutable, so
     * binding can fill it from configuration.
     */
    public static class Skip {

        private int limit;
        /**
         * Each entry is given as a fully qualified class name that Spring converts to a Class; a
         * name that cannot be resolved makes binding fail.
         */
        private List<Class<Exception>> exceptions;

        public Skip() {

            this.exceptions = new ArrayList<>();
        }

        public int getLimit() {

            return this.limit;
        }

        public List<Class<Exception>> getExceptions() {

            return this.exceptions;
        }

        public void setLimit(final int limit) {

            this.limit = limit;
        }

        public void setExceptions(final List<Class<Exception>> exceptions) {

            this.exceptions = exceptions;
        }
    }
}
