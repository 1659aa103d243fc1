/*
 * Configures a Spring Batch JobRepositoryFactoryBean from a BatchDataSource and a TablePrefix.
 * Alongside it, it builds a BatchJobRepositoryUtils over the same source and prefix. The database
 * type is read from the source's JDBC metadata during construction. TablePrefix ties each prefix
 * to the schema script that BatchDataSource runs when it builds an embedded database.
 */
package com.obvetia.aims.core.infrastructure.batch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.repository.support.JobRepositoryFactoryBean;
import org.springframework.batch.support.DatabaseType;
import org.springframework.jdbc.support.MetaDataAccessException;

public class BatchJobRepositoryFactory extends JobRepositoryFactoryBean {
    //~ Static variables / initializers ----------------------------------------

    private static final Logger log = LoggerFactory.getLogger(BatchJobRepositoryFactory.class);

    //~ Instance variables -----------------------------------------------------

    private final BatchJobRepositoryUtils utils;

    //~ Constructors -----------------------------------------------------------

    public BatchJobRepositoryFactory(final BatchDataSource dataSource, final TablePrefix tablePrefix) {

        // Built from the same DataSource and prefix as the repository, so both work on the same
        // tables.
        this.utils = new BatchJobRepositoryUtils(dataSource.getDataSource(), tablePrefix);

        this.setDataSource(dataSource.getDataSource());
        // The enum constant's name is the prefix, so BATCH_PROCESSOR_ makes the repository use
        // tables whose names begin with BATCH_PROCESSOR_.
        this.setTablePrefix(tablePrefix.name());
        try {
            // A metadata failure is only logged; the constructor still completes, leaving the
            // database type unset.
            this.setDatabaseType(DatabaseType.fromMetaData(dataSource.getDataSource()).name());

        } catch (final MetaDataAccessException e) {
            log.error("", e);

        }
    }

    //~ Public methods ---------------------------------------------------------

    public BatchJobRepositoryUtils getUtils() {
        return this.utils;
    }

    //~ Enums ------------------------------------------------------------------

    public enum TablePrefix {
        /**
         * Each constant pairs a table prefix, trailing underscore included, with a classpath
         * schema script.
         */
        BATCH_PROCESSOR_("classpath:config/db/batch/processor-jobrepository.sql"),
        BATCH_INBOUNDLINKER_("classpath:config/db/batch/inboundlinker-jobrepository.sql"),
        BATCH_OUTBOUNDLINKER_("classpath:config/db/batch/outboundlinker-jobrepository.sql");

        //~ Instance variables -------------------------------------------------

        private final String script;

        //~ Constructors -------------------------------------------------------

        TablePrefix(final String script) {
            this.script = script;
        }

        //~ Public methods -----------------------------------------------------

        /**
         * Return the script value.
         *
         * @return the script value
         */
        public String getScript() {
            return this.script;
        }
    }
}
