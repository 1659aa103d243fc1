/*
 * Carries a server's system information to clients: uptime plus the embeddable value types, one
 * for each area such as CPU, memory, network and Java.
 */
package com.obvetia.aims.core.web.model.embeddable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.obvetia.aims.core.entity.embeddable.CpuInfo;
import com.obvetia.aims.core.entity.embeddable.FileSystemInfo;
import com.obvetia.aims.core.entity.embeddable.JavaInfo;
import com.obvetia.aims.core.entity.embeddable.MemoryInfo;
import com.obvetia.aims.core.entity.embeddable.NetworkInfo;
import com.obvetia.aims.core.entity.embeddable.OperatingSystemInfo;
import com.obvetia.aims.core.entity.embeddable.ProcessInfo;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Null sections are left out of the JSON; uptime is a primitive, so it is always written, as 0 if
 * never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
public final class SystemInfoModel {

    long uptime;
    CpuInfo cpuInfo;
    MemoryInfo memoryInfo;
    NetworkInfo networkInfo;
    FileSystemInfo fileSystemInfo;
    ProcessInfo processInfo;
    OperatingSystemInfo osInfo;
    JavaInfo javaInfo;
}
