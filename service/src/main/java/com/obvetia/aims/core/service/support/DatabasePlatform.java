package com.obvetia.aims.core.service.support;

import java.util.Arrays;
import java.util.Locale;

/**
 * Database platform of the main DataSource, as far as native SQL differs (e.g. the row-lock syntax).
 */
public enum DatabasePlatform {
    POSTGRESQL("postgres"),
    SQLSERVER("sqlserver"),
    // Any other platform: no platform specific SQL
    OTHER(null);

    private final String keyword;

    DatabasePlatform(final String keyword) {
        this.keyword = keyword;
    }

    /**
     * Returns the platform named by a dialect ("postgresql", "SQLSERVER", "org.hibernate.dialect.PostgreSQLDialect", ...).
     *
     * @param dialect platform or dialect name, may be null
     * @return the matching platform, OTHER when none matches (never null)
     */
    public static DatabasePlatform getFromDialect(final String dialect) {
        if (dialect == null) {
            return OTHER;
        }
        // For example "org.hibernate.dialect.PostgreSQLDialect" becomes
        // "orghibernatedialectpostgresqldialect" and "SQL_SERVER" becomes "sqlserver", so
        // separators and case do not matter.
        final String normalized = dialect.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        // The first match in declaration order wins; OTHER has no keyword, so it is only reached
        // through orElse.
        return Arrays.stream(values())
                .filter(platform -> platform.keyword != null && normalized.contains(platform.keyword))
                .findFirst()
                .orElse(OTHER);
    }
}
