/*
 * Entry point for the system snapshot classes. It owns the single OSHI instance and its hardware
 * layer, which the sibling info classes fetch through the static getters, and it sets host-wide
 * constants once at class load. Each instance records the system uptime, then builds only the
 * section its SystemInfoType asks for. Sections it skips stay null and are left out of the JSON
 * output; NONE therefore yields just the uptime.
 */
package com.obvetia.aims.core.entity.embeddable;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;

import oshi.hardware.HardwareAbstractionLayer;

/**
 * Klasse SystemInfo stellt einen zusammenfassenden Überblick über wichtige
 * Merkmale des Systems zur Verfügung.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SystemInfoType {
        NONE,
        CPU,
        MEMORY,
        NETWORK,
        FILESYSTEM,
        PROCESS,
        OS,
        JAVA,
        ALL;
    }

    /**
     * Created once; the sibling classes reach it through getOSHI and getHAL, and that call runs
     * this class's static initializer first if it has not run yet.
     */
    private static final oshi.SystemInfo OSHI;
    private static final HardwareAbstractionLayer HAL;

    public static final String SERIAL_NUMBER;
    public static final String HOST_NAME;
    public static final String USER_NAME;
    public static final String TIME_ZONE;

    static {
        OSHI = new oshi.SystemInfo();
        HAL = OSHI.getHardware();

        // A random UUID made at class load, so it changes with every JVM start and does not come
        // from the hardware.
        SERIAL_NUMBER = UUID.randomUUID().toString();
        // Takes the part after the @ in the pid@host runtime name; a name without @ would make
        // index 1 throw during class initialization.
        HOST_NAME = ManagementFactory.getRuntimeMXBean().getName().split("@", 2)[1];
        USER_NAME = SystemUtils.USER_NAME;
        TIME_ZONE = SystemUtils.USER_TIMEZONE;
    }

    /**
     * System uptime as reported by OSHI, in seconds since boot, read in every constructor call
     * regardless of the requested type.
     */
    private final long uptime;

    private CpuInfo cpuInfo;
    private MemoryInfo memoryInfo;
    private NetworkInfo networkInfo;
    private FileSystemInfo fileSystemInfo;
    private ProcessInfo processInfo;
    private OperatingSystemInfo osInfo;
    private JavaInfo javaInfo;

    /**
     * Instanziiert ein neues SystemInfo Objekt.
     */
    public SystemInfo(SystemInfoType systemInfoType) {
        uptime = OSHI.getOperatingSystem().getSystemUptime();

        // A null type makes this switch throw NullPointerException; NONE matches no case and
        // leaves every section null.
        switch (systemInfoType) {
            case CPU:
                cpuInfo = new CpuInfo();
                break;
            case MEMORY:
                memoryInfo = new MemoryInfo();
                break;
            case NETWORK:
                networkInfo = new NetworkInfo();
                break;
            case FILESYSTEM:
                fileSystemInfo = new FileSystemInfo();
                break;
            case PROCESS:
                processInfo = new ProcessInfo();
                break;
            case OS:
                osInfo = new OperatingSystemInfo();
                break;
            case JAVA:
                javaInfo = new JavaInfo();
                break;
            // ALL builds the sections one after another; NetworkInfo logs a missing native library
            // instead of throwing, so that failure does not stop the remaining sections.
            case ALL:
                cpuInfo = new CpuInfo();
                memoryInfo = new MemoryInfo();
                networkInfo = new NetworkInfo();
                fileSystemInfo = new FileSystemInfo();
                processInfo = new ProcessInfo();
                osInfo = new OperatingSystemInfo();
                javaInfo = new JavaInfo();
                break;
        }
    }

    public long getUptime() {
        return uptime;
    }

    public CpuInfo getCpuInfo() {
        return cpuInfo;
    }

    public MemoryInfo getMemoryInfo() {
        return memoryInfo;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public FileSystemInfo getFileSystemInfo() {
        return fileSystemInfo;
    }

    public ProcessInfo getProcessInfo() {
        return processInfo;
    }

    public OperatingSystemInfo getOsInfo() {
        return osInfo;
    }

    public JavaInfo getJavaInfo() {
        return javaInfo;
    }

    public static oshi.SystemInfo getOSHI() {
        return OSHI;
    }

    public static HardwareAbstractionLayer getHAL() {
        return HAL;
    }
}
