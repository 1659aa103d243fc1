/*
 * Describes this JVM's process. The pid is parsed once per class load. Each instance samples the
 * process CPU load as a one-decimal percentage, scaled the same way as in CpuInfo.
 */
package com.obvetia.aims.core.entity.embeddable;

import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

public class ProcessInfo implements Serializable {
    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    private static final long pid;

    static {
        // The runtime name has the form pid@host, so the part before the first @ is the pid, e.g.
        // "12345@node" gives 12345.
        pid = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@", 2)[0]);
    }

    private final float cpuLoad;

    public ProcessInfo() {
        cpuLoad = Math.round(1000 * ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad()) / 10f;
    }

    public float getCpuLoad() {
        return cpuLoad;
    }

    public long getPid() {
        return pid;
    }
}
