/*
 * Describes the running Java environment. Version, home and temporary directory are read once per
 * class load from system properties via SystemUtils. Each instance builds a JvmInfo, whose VM
 * name, version and maximum memory are also read once per class load. Its total and free heap are
 * sampled when it is constructed.
 */
package com.obvetia.aims.core.entity.embeddable;

import java.io.Serializable;

import org.apache.commons.lang3.SystemUtils;

public class JavaInfo implements Serializable {
    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    private static final String VERSION;
    private static final String HOME;
    private static final String IO_TEMP_DIR;

    /**
     * Created fresh in each constructor call, so a new JavaInfo carries current heap figures while
     * the static strings stay the same.
     */
    private final JvmInfo jvm;

    static {
        VERSION = SystemUtils.JAVA_VERSION;
        HOME = SystemUtils.JAVA_HOME;
        IO_TEMP_DIR = SystemUtils.JAVA_IO_TMPDIR;
    }

    public JavaInfo() {
        jvm = new JvmInfo();
    }

    public JvmInfo getJvm() {
        return jvm;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getHome() {
        return HOME;
    }

    public String getIoTempDir() {
        return IO_TEMP_DIR;
    }

    public static class JvmInfo implements Serializable {
        // UID für Serialisierungsklasse
        private static final long serialVersionUID = 1L;

        private static final String NAME;
        private static final String VERSION;

        /**
         * Maximum memory is read once in the static block; total and free memory below are
         * instance fields sampled per object.
         */
        private static final long MAX_MEMORY;
        private final long totalMemory;
        private final long freeMemory;

        static {
            NAME = SystemUtils.JAVA_VM_NAME;
            VERSION = SystemUtils.JAVA_VM_VERSION;

            MAX_MEMORY = Runtime.getRuntime().maxMemory();
        }

        /**
         * Total and free come from two separate calls, so they can be slightly out of step; used
         * heap is total minus free, e.g. 256 MB total and 100 MB free means 156 MB in use.
         */
        public JvmInfo() {
            totalMemory = Runtime.getRuntime().totalMemory();
            freeMemory = Runtime.getRuntime().freeMemory();
        }

        public long getTotalMemory() {
            return totalMemory;
        }

        public long getFreeMemory() {
            return freeMemory;
        }

        public String getName() {
            return NAME;
        }

        public String getVersion() {
            return VERSION;
        }

        public long getMaxMemory() {
            return MAX_MEMORY;
        }
    }
}
