/*
 * Plain serializable bean for one status record, with getters, setters and a toString. It holds
 * numeric counters and readings together with several values kept as strings, and it has no
 * validation or derived logic. Each field keeps the Java default of zero or null until its setter
 * is called.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import java.io.Serializable;

public class NStatusContract implements Serializable {

    /**
     * A fixed UID lets Java serialization accept data written by another build as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int index;
    private long jobNumber;
    private String typeCode;
    private int firmwareVersion;
    /**
     * The battery level is held as text, so any numeric handling is left to whoever reads it.
     */
    private String batteryLevel;
    private int currentPage;
    private int dataChannelRssi;
    private int temperature;
    /**
     * The button counters are held in one string, not as separate numbers.
     */
    private String buttonCounters;
    private int buttonEvent;
    private int updateStatus;
    private String updatableInfo;
    private String productInfo;
    /**
     * updateTime and epochUpdateTime are independent fields. Unlike MacContract.setAttachedDate,
     * no setter keeps them matching.
     */
    private String updateTime;
    private long epochUpdateTime;

    public int getIndex() {
        return this.index;
    }

    public long getJobNumber() {
        return this.jobNumber;
    }

    public String getTypeCode() {
        return this.typeCode;
    }

    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public String getBatteryLevel() {
        return this.batteryLevel;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public int getDataChannelRssi() {
        return this.dataChannelRssi;
    }

    public int getTemperature() {
        return this.temperature;
    }

    public String getButtonCounters() {
        return this.buttonCounters;
    }

    public int getButtonEvent() {
        return this.buttonEvent;
    }

    public int getUpdateStatus() {
        return this.updateStatus;
    }

    public String getUpdatableInfo() {
        return this.updatableInfo;
    }

    public String getProductInfo() {
        return this.productInfo;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public long getEpochUpdateTime() {
        return this.epochUpdateTime;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void setJobNumber(final long jobNumber) {
        this.jobNumber = jobNumber;
    }

    public void setTypeCode(final String typeCode) {
        this.typeCode = typeCode;
    }

    public void setFirmwareVersion(final int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setBatteryLevel(final String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCurrentPage(final int currentPage) {
        this.currentPage = currentPage;
    }

    public void setDataChannelRssi(final int dataChannelRssi) {
        this.dataChannelRssi = dataChannelRssi;
    }

    public void setTemperature(final int temperature) {
        this.temperature = temperature;
    }

    public void setButtonCounters(final String buttonCounters) {
        this.buttonCounters = buttonCounters;
    }

    public void setButtonEvent(final int buttonEvent) {
        this.buttonEvent = buttonEvent;
    }

    public void setUpdateStatus(final int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setUpdatableInfo(final String updatableInfo) {
        this.updatableInfo = updatableInfo;
    }

    public void setProductInfo(final String productInfo) {
        this.productInfo = productInfo;
    }

    public void setUpdateTime(final String updateTime) {
        this.updateTime = updateTime;
    }

    public void setEpochUpdateTime(final long epochUpdateTime) {
        this.epochUpdateTime = epochUpdateTime;
    }

    @Override
    public String toString() {
        // Lists every field through its getter in declaration order and prints null strings as
        // "null". A newly added field must be appended here by hand to show up.
        return "NStatusContract(index=" + this.getIndex() + ", jobNumber=" + this.getJobNumber() + ", typeCode=" + this.getTypeCode() + ", firmwareVersion=" + this.getFirmwareVersion() + ", batteryLevel=" + this.getBatteryLevel() + ", currentPage=" + this.getCurrentPage() + ", dataChannelRssi=" + this.getDataChannelRssi() + ", temperature=" + this.getTemperature() + ", buttonCounters=" + this.getButtonCounters() + ", buttonEvent=" + this.getButtonEvent() + ", updateStatus=" + this.getUpdateStatus() + ", updatableInfo=" + this.getUpdatableInfo() + ", productInfo=" + this.getProductInfo() + ", updateTime=" + this.getUpdateTime() + ", epochUpdateTime=" + this.getEpochUpdateTime() + ")";
    }
}
