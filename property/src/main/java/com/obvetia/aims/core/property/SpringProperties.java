/*
 * Root for property classes under the spring key, extended by the Hikari pool settings.
 */
package com.obvetia.aims.core.property;

public abstract class SpringProperties {

    public static final String PREFIX = "spring";
}
