/*
 * Copies a label's embedded status into a new SLabelStatusModel for SLabelModelAssembler, keeping
 * no state between calls.
 */
package com.obvetia.aims.core.obvetia.web.model.embeddable.assembler;

import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.web.model.embeddable.SLabelStatusModel;

public final class SLabelStatusModelAssembler {

    public SLabelStatusModel toModel(SLabelStatus status) {
        // A null status gives null, so the label model then carries no status object.
        if (status == null) {
            return null;
        }

        SLabelStatusModel model = new SLabelStatusModel();

        // All six values are copied unchanged.
        model.setFirmwareVersion(status.getFirmwareVersion());
        model.setDataChannelRssi(status.getDataChannelRssi());
        model.setWakeUpChannelRssi(status.getWakeUpChannelRssi());
        model.setUpdateStatus(status.getUpdateStatus());
        model.setBatteryLevel(status.getBatteryLevel());
        model.setTemperature(status.getTemperature());

        return model;
    }
}
