/*
 * Picks a Spring JDBC sequence incrementer for the database behind a DataSource, reading the
 * product type from connection metadata and wrapping the named sequence for PostgreSQL or SQL
 * Server.
 */
package com.obvetia.aims.core.service.support;

import javax.sql.DataSource;

import org.springframework.batch.support.DatabaseType;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;
import org.springframework.jdbc.support.incrementer.PostgresSequenceMaxValueIncrementer;
import org.springframework.jdbc.support.incrementer.SqlServerSequenceMaxValueIncrementer;

public final class SequenceIncrementerSelector {

    // Returns null for database types other than PostgreSQL and SQL Server.
    public static DataFieldMaxValueIncrementer select(DataSource dataSource, String sequenceName) {
        try {
            // Reading metadata opens a connection, so the DataSource must be reachable when this
            // is called.
            DatabaseType dbType = DatabaseType.fromMetaData(dataSource);
            DataFieldMaxValueIncrementer sequenceIncrementer = null;
            switch (dbType) {
                case POSTGRES:
                    sequenceIncrementer = new PostgresSequenceMaxValueIncrementer(dataSource, sequenceName);
                    break;
                case SQLSERVER:
                    sequenceIncrementer = new SqlServerSequenceMaxValueIncrementer(dataSource, sequenceName);
                    break;
            }
            return sequenceIncrementer;
        } catch (MetaDataAccessException e) {
            throw new IllegalArgumentException("SequenceIncrementer is not supported under current database");
        }
    }
}
