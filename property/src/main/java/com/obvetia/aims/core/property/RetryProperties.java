/*
 * Binds aims-core.retry into an attempt count and the exception types it covers. maxAttempts stays
 * 0 and the list stays empty but mutable until configured. Each entry is given as a fully
 * qualified class name that Spring converts to a Class.
 */
package com.obvetia.aims.core.property;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(RetryProperties.PREFIX)
public class RetryProperties
        extends AimsCoreProperties {

    public static final String TYPE = "retry";
    public static final String PREFIX = AimsCoreProperties.PREFIX + "." + TYPE;

    private int maxAttempts;
    private List<Class<Exception>> exceptions;

    public RetryProperties() {

        super();
        this.exceptions = new ArrayList<>();
    }

    public int getMaxAttempts() {

        return this.maxAttempts;
    }

    public List<Class<Exception>> getExceptions() {

        return this.exceptions;
    }

    public void setMaxAttempts(final int maxAttempts) {

        this.maxAttempts = maxAttempts;
    }

    public void setExceptions(final List<Class<Exception>> exceptions) {

        this.exceptions = exceptions;
    }
}
