/*
 * Binds spring.datasource.hikari.maximum-pool-size and max-life-time. The prefix comes from
 * SpringProperties, so these keys sit under the spring root, not aims-core.
 */
package com.obvetia.aims.core.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(HikariConnectionPoolProperties.PREFIX)
public class HikariConnectionPoolProperties
        extends SpringProperties {

    public static final String TYPE = "datasource.hikari";
    public static final String PREFIX = SpringProperties.PREFIX + "." + TYPE;

    /**
     * Both values stay 0 when their keys are absent, because no constructor sets them.
     */
    private int maximumPoolSize;
    private int maxLifeTime;

    public int getMaximumPoolSize() {

        return this.maximumPoolSize;
    }

    public int getMaxLifeTime() {

        return this.maxLifeTime;
    }

    public void setMaximumPoolSize(final int maximumPoolSize) {

        this.maximumPoolSize = maximumPoolSize;
    }

    public void setMaxLifeTime(final int maxLifeTime) {

        this.maxLifeTime = maxLifeTime;
    }
}
