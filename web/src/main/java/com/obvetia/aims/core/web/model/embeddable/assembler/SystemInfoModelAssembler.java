/*
 * Copies a SystemInfo entity into a SystemInfoModel field by field, with no conversion.
 */
package com.obvetia.aims.core.web.model.embeddable.assembler;

import com.obvetia.aims.core.entity.embeddable.SystemInfo;
import com.obvetia.aims.core.web.model.embeddable.SystemInfoModel;

public final class SystemInfoModelAssembler {

    public SystemInfoModel toModel(SystemInfo systemInfo) {
        // An absent SystemInfo gives a null model rather than an empty one, so callers get null
        // back to pass on.
        if (systemInfo == null) {
            return null;
        }

        SystemInfoModel model = new SystemInfoModel();

        model.setUptime(systemInfo.getUptime());
        model.setCpuInfo(systemInfo.getCpuInfo());
        model.setMemoryInfo(systemInfo.getMemoryInfo());
        model.setNetworkInfo(systemInfo.getNetworkInfo());
        model.setFileSystemInfo(systemInfo.getFileSystemInfo());
        model.setProcessInfo(systemInfo.getProcessInfo());
        model.setOsInfo(systemInfo.getOsInfo());
        model.setJavaInfo(systemInfo.getJavaInfo());

        return model;
    }
}
