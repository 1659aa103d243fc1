/*
 * Deletes the metadata of finished batch job executions from one set of job repository tables.
 * purgeJobExecutions reads the id and instance id of every execution that has an END_TIME. For
 * each slice of 500 execution ids it runs the five deletes, children before parents, and only
 * after that removes the instances no execution refers to any more. Each SQL template names its
 * tables with %PREFIX%, which withPrefix replaces by the name of the TablePrefix constant given to
 * the constructor. A DataAccessException at any point stops the purge and is only logged.
 */
package com.obvetia.aims.core.infrastructure.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * Purges the finished job executions from the batch tables of one {@link BatchJobRepositoryFactory.TablePrefix}.
 */
public class BatchJobRepositoryUtils {
    //~ Static variables / initializers ----------------------------------------

    private static final Logger log = LoggerFactory.getLogger(BatchJobRepositoryUtils.class);

    /**
     * Replaced by the enum constant's name, so with BATCH_PROCESSOR_ the table
     * %PREFIX%JOB_EXECUTION becomes BATCH_PROCESSOR_JOB_EXECUTION.
     */
    private static final String PREFIX_PLACEHOLDER = "%PREFIX%";

    /**
     * Caps the number of ids bound to one IN list: 1,234 ids run as slices of 500, 500 and 234.
     */
    private static final int PURGE_BATCH_SIZE = 500;

    // A job execution is finished once its END_TIME is stored: nothing is written for it afterwards
    private static final String SELECT_FINISHED_JOB_EXECUTIONS =
        "SELECT JOB_EXECUTION_ID, JOB_INSTANCE_ID FROM %PREFIX%JOB_EXECUTION WHERE END_TIME IS NOT NULL";

    // Children first (foreign keys)
    private static final String[] DELETE_JOB_EXECUTIONS = {
        "DELETE FROM %PREFIX%STEP_EXECUTION_CONTEXT WHERE STEP_EXECUTION_ID IN "
        + "(SELECT STEP_EXECUTION_ID FROM %PREFIX%STEP_EXECUTION WHERE JOB_EXECUTION_ID IN (:ids))",
        "DELETE FROM %PREFIX%STEP_EXECUTION WHERE JOB_EXECUTION_ID IN (:ids)",
        "DELETE FROM %PREFIX%JOB_EXECUTION_CONTEXT WHERE JOB_EXECUTION_ID IN (:ids)",
        "DELETE FROM %PREFIX%JOB_EXECUTION_PARAMS WHERE JOB_EXECUTION_ID IN (:ids)",
        "DELETE FROM %PREFIX%JOB_EXECUTION WHERE JOB_EXECUTION_ID IN (:ids)"
    };

    /**
     * The NOT EXISTS guard keeps any instance that still has an execution row, such as one whose
     * execution has no END_TIME yet.
     */
    private static final String DELETE_JOB_INSTANCES =
        "DELETE FROM %PREFIX%JOB_INSTANCE WHERE JOB_INSTANCE_ID IN (:ids) AND NOT EXISTS "
        + "(SELECT 1 FROM %PREFIX%JOB_EXECUTION WHERE %PREFIX%JOB_EXECUTION.JOB_INSTANCE_ID = %PREFIX%JOB_INSTANCE.JOB_INSTANCE_ID)";

    //~ Instance variables -----------------------------------------------------

    private final NamedParameterJdbcTemplate jdbcTemplate;

    private final BatchJobRepositoryFactory.TablePrefix tablePrefix;

    //~ Constructors -----------------------------------------------------------

    public BatchJobRepositoryUtils(final DataSource dataSource, final BatchJobRepositoryFactory.TablePrefix tablePrefix) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.tablePrefix = tablePrefix;
    }

    //~ Public methods ---------------------------------------------------------

    /**
     * Deletes the finished job executions (with their steps, contexts and parameters) and the job instances left
     * without executions. A failure is logged only: the next purge takes up the rest.
     */
    public void purgeJobExecutions() {
        try {
            final List<Long> jobExecutionIds = new ArrayList<>();
            // A set, since several executions can share one instance, so each instance id is
            // deleted once; TreeSet also keeps the ids in ascending order.
            final Set<Long> jobInstanceIds = new TreeSet<>();

            // All matching ids are held in memory before the first delete runs.
            this.jdbcTemplate.getJdbcTemplate().query(this.withPrefix(SELECT_FINISHED_JOB_EXECUTIONS), rs -> {
                jobExecutionIds.add(rs.getLong(1));
                jobInstanceIds.add(rs.getLong(2));
            });

            for (final List<Long> ids : partition(jobExecutionIds)) {
                // The array order matters: a parent row is deleted only after the rows that
                // reference it.
                for (final String deleteJobExecutions : DELETE_JOB_EXECUTIONS) {
                    this.jdbcTemplate.update(this.withPrefix(deleteJobExecutions), Map.of("ids", ids));
                }
            }

            // Runs after every execution slice, so the NOT EXISTS check no longer sees the purged
            // executions; the set is copied to a list because partition slices with subList.
            for (final List<Long> ids : partition(new ArrayList<>(jobInstanceIds))) {
                this.jdbcTemplate.update(this.withPrefix(DELETE_JOB_INSTANCES), Map.of("ids", ids));
            }

            // The count is the number of selected executions, not the number of rows deleted.
            log.debug("Purged JobExecutions=[tablePrefix={}, count={}]", this.tablePrefix, jobExecutionIds.size());

        } catch (final DataAccessException e) {
            // Only the exception message is logged, without the stack trace.
            log.warn("Purging JobExecutions failed: [tablePrefix={}, cause={}]", this.tablePrefix, e.getMessage());
        }
    }

    //~ Private methods --------------------------------------------------------

    private String withPrefix(final String sql) {
        // Replaces every occurrence, which DELETE_JOB_INSTANCES needs because it names the prefix
        // four times.
        return StringUtils.replace(sql, PREFIX_PLACEHOLDER, this.tablePrefix.name());
    }

    /**
     * The slices are subList views of the given list, not copies; an empty list gives no slices,
     * so no statement runs.
     */
    private static List<List<Long>> partition(final List<Long> ids) {
        final List<List<Long>> partitions = new ArrayList<>();

        for (int i = 0; i < ids.size(); i += PURGE_BATCH_SIZE) {
            // Math.min shortens the last slice to the ids that remain.
            partitions.add(ids.subList(i, Math.min(i + PURGE_BATCH_SIZE, ids.size())));
        }

        return partitions;
    }
}
