/*
 * Supplies the data source for Spring Batch job repositories. A Builder, obtainable only through
 * withDefault, starts from a default DataSource and, when flagged embedded, replaces it with an
 * embedded H2 database named by the connection string and loaded with the three TablePrefix schema
 * scripts. build copies the chosen source into a new BatchDataSource, whose private constructor
 * means Builder.build is the only way to get one.
 */
package com.obvetia.aims.core.infrastructure.batch;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * DataSource for Batch JobRepository.
 */
public class BatchDataSource {

    //~ Instance variables -----------------------------------------------------

    private DataSource dataSource;

    //~ Public methods ---------------------------------------------------------

    /**
     * Return the dataSource value.
     *
     * @return the dataSource value
     */
    public DataSource getDataSource() {
        return this.dataSource;
    }

    //~ Private constructors ---------------------------------------------------

    private BatchDataSource() {
    }

    //~ Static classes ---------------------------------------------------------

    public static class Builder {
        /**
         * Starts as the default given to withDefault; build overwrites it when embedded is true.
         */
        private DataSource dataSource;
        private boolean embedded;
        /**
         * Used only as the embedded database's name; ignored when embedded is false.
         */
        private String connectionString;

        //~ Factory methods ----------------------------------------------------

        public static Builder withDefault(final DataSource defaultDataSource) {
            final Builder builder = new Builder();
            builder.dataSource = defaultDataSource;

            return builder;
        }

        //~ Builder methods ----------------------------------------------------

        public Builder isEmbedded(final boolean embedded) {
            this.embedded = embedded;

            return this;
        }

        public Builder connectionString(final String connectionString) {
            this.connectionString = connectionString;

            return this;
        }

        public BatchDataSource build() {
            // Embedded wins over the default: withDefault(ds).isEmbedded(true).build() yields the
            // H2 database, while isEmbedded(false) or no call at all yields ds unchanged.
            if (this.embedded) {
                // continueOnError(true) lets the remaining statements and scripts run even when
                // one statement fails. Each call to build sets up a new embedded database, because
                // a new EmbeddedDatabaseBuilder is made every time.
                this.dataSource =
                    new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2)
                                                 .setName(this.connectionString)
                                                 .addScripts(BatchJobRepositoryFactory.TablePrefix.BATCH_PROCESSOR_.getScript(),
                                                     BatchJobRepositoryFactory.TablePrefix.BATCH_INBOUNDLINKER_.getScript(),
                                                     BatchJobRepositoryFactory.TablePrefix.BATCH_OUTBOUNDLINKER_.getScript())
                                                 .continueOnError(true).build();
            }

            final BatchDataSource batchDataSource = new BatchDataSource();
            batchDataSource.dataSource = this.dataSource;

            return batchDataSource;
        }

        //~ Private constructors -----------------------------------------------

        private Builder() {
        }
    }
}
