/*
 * Operating system description, read once per class load. The family, the descriptive string from
 * toString and the manufacturer come from the shared OSHI instance in SystemInfo. The architecture
 * comes from the os.arch property via SystemUtils.
 */
package com.obvetia.aims.core.entity.embeddable;

import java.io.Serializable;

import org.apache.commons.lang3.SystemUtils;

import oshi.software.os.OperatingSystem;

public class OperatingSystemInfo implements Serializable {
    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    private static final OperatingSystem OS;

    private static final String type;

    private static final String name;
    private static final String vendor;
    private static final String arch;

    static {
        OS = SystemInfo.getOSHI().getOperatingSystem();

        type = OS.getFamily();

        // The name is the OS object's toString, not its family, so it holds OSHI's combined
        // descriptive text.
        name = OS.toString();
        vendor = OS.getManufacturer();
        arch = SystemUtils.OS_ARCH;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getArch() {
        return arch;
    }
}
