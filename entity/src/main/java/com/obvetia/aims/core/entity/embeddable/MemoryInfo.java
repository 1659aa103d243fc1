/*
 * Physical memory snapshot from the hardware layer held by SystemInfo. The total in bytes is read
 * once per class load, while each instance samples the currently available bytes.
 */
package com.obvetia.aims.core.entity.embeddable;

import java.io.Serializable;

import oshi.hardware.GlobalMemory;

public class MemoryInfo implements Serializable {
    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    private static final GlobalMemory MEMORY;
    private static final long total;
    private final long free;

    static {
        MEMORY = SystemInfo.getHAL().getMemory();

        // Bytes
        total = MEMORY.getTotal();
    }

    public MemoryInfo() {
        free = MEMORY.getAvailable();
    }

    public long getFree() {
        return free;
    }

    public long getTotal() {
        return total;
    }
}
