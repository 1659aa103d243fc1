/*
 * Holds a label's status for the web layer as a mutable bean, filled property by property by
 * SLabelStatusModelAssembler with no checks or conversions.
 */
package com.obvetia.aims.core.obvetia.web.model.embeddable;

import com.obvetia.aims.core.entity.EndDevice;

public final class SLabelStatusModel {

    /**
     * The four int properties default to 0 when never set.
     */
    private int firmwareVersion;
    private int dataChannelRssi;
    private int wakeUpChannelRssi;
    /**
     * Uses the entity's own EndDevice.UpdateStatus enum rather than a web-layer type, so the model
     * exposes the same constants as the entity.
     */
    private EndDevice.UpdateStatus updateStatus;
    /**
     * Battery level is the only text value here; it is kept as a string and is null until set.
     */
    private String batteryLevel;
    private int temperature;

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getDataChannelRssi() {
        return dataChannelRssi;
    }

    public int getWakeUpChannelRssi() {
        return wakeUpChannelRssi;
    }

    public EndDevice.UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setFirmwareVersion(final int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setDataChannelRssi(final int dataChannelRssi) {
        this.dataChannelRssi = dataChannelRssi;
    }

    public void setWakeUpChannelRssi(final int wakeUpChannelRssi) {
        this.wakeUpChannelRssi = wakeUpChannelRssi;
    }

    public void setUpdateStatus(final EndDevice.UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setBatteryLevel(final String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setTemperature(final int temperature) {
        this.temperature = temperature;
    }
}
