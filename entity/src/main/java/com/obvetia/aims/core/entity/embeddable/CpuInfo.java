/*
 * Snapshot of the host CPU. The processor name and the physical and logical core counts are read
 * once per class load from the hardware layer held by SystemInfo. Each new instance samples the
 * system-wide CPU load at construction.
 */
package com.obvetia.aims.core.entity.embeddable;

import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

import oshi.hardware.CentralProcessor;

public class CpuInfo implements Serializable {
    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    private static final CentralProcessor CPU;
    private static final String NAME;
    private static final int PHYSICAL_CPU;
    private static final int LOGICAL_CPU;

    private final float cpuLoad;

    static {
        CPU = SystemInfo.getHAL().getProcessor();

        NAME = CPU.getProcessorIdentifier().getName();
        PHYSICAL_CPU = CPU.getPhysicalProcessorCount();
        LOGICAL_CPU = CPU.getLogicalProcessorCount();
    }

    public CpuInfo() {
        // getCpuLoad gives a fraction; multiplying by 1000, rounding and dividing by 10 turns it
        // into a percentage with one decimal, e.g. 0.4567 becomes 456.7, then 457, then 45.7.
        cpuLoad = Math.round(1000 * ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad()) / 10f;
    }

    public float getCpuLoad() {
        return cpuLoad;
    }

    public String getName() {
        return NAME;
    }

    public int getPhysicalCpu() {
        return PHYSICAL_CPU;
    }

    public int getLogicalCpu() {
        return LOGICAL_CPU;
    }
}
