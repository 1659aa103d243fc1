/*
 * Copies a gateway's embedded configuration into a new SGatewayConfigModel for
 * SGatewayModelAssembler, keeping no state between calls.
 */
package com.obvetia.aims.core.obvetia.web.model.embeddable.assembler;

import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayConfig;
import com.obvetia.aims.core.obvetia.web.model.embeddable.SGatewayConfigModel;

public final class SGatewayConfigModelAssembler {

    public SGatewayConfigModel toModel(SGatewayConfig config) {
        // A missing config maps to null rather than an empty model, so the gateway model then has
        // no config object at all.
        if (config == null) {
            return null;
        }

        SGatewayConfigModel model = new SGatewayConfigModel();

        // Each value is copied unchanged. A property added to both classes but not listed here
        // stays at its default in the model.
        model.setIpServer(config.getIpServer());
        model.setIpTimeServer(config.getIpTimeServer());
        model.setNetmask(config.getNetmask());
        model.setChData(config.getChData());
        model.setChWakeup(config.getChWakeup());
        model.setChScan(config.getChScan());
        model.setRefreshStart(config.getRefreshStart());
        model.setFlexibleDefault(config.getFlexibleDefault());
        model.setWakeupOrder(config.getWakeupOrder());
        model.setPhyMode(config.getPhyMode());
        model.setChBeacon(config.getChBeacon());
        model.setMachId(config.getMachId());
        model.setIntegMachId(config.getIntegMachId());
        model.setSegConfig(config.isSegConfig());
        model.setSegNum(config.getSegNum());

        return model;
    }
}
