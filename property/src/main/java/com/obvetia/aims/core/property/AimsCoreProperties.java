/*
 * Root of the aims-core property classes: the shared key prefix and the processor count, read once
 * when the class loads.
 */
package com.obvetia.aims.core.property;

public abstract class AimsCoreProperties {

    public static final String PREFIX = "aims-core";
    public static final int LOGICAL_THREAD_COUNT;

    static {
        LOGICAL_THREAD_COUNT = Runtime.getRuntime().availableProcessors();
    }
}
