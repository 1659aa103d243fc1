/*
 * Holds a gateway's configuration for the web layer as a mutable bean.
 * SGatewayConfigModelAssembler creates it empty and fills each property through its setter, and
 * callers read the values back through the getters. There is no validation or conversion, so
 * values appear exactly as the entity held them.
 */
package com.obvetia.aims.core.obvetia.web.model.embeddable;

public final class SGatewayConfigModel {

    /**
     * The three string properties stay null until their setters run.
     */
    private String ipServer;
    private String ipTimeServer;
    private String netmask;
    /**
     * The int properties default to 0, so a model filled without the assembler cannot tell a real
     * 0 from a missing value.
     */
    private int chData;
    private int chWakeup;
    private int chScan;
    private int refreshStart;
    private int flexibleDefault;
    private int wakeupOrder;
    private int phyMode;
    private int chBeacon;
    private int machId;
    private int integMachId;
    /**
     * This property is read through isSegConfig rather than a get method, following the JavaBeans
     * rule for boolean properties, so bean tools see it as segConfig.
     */
    private boolean segConfig;
    private int segNum;

    /**
     * Getters return the stored value directly; for strings this is the same reference the setter
     * received.
     */
    public String getIpServer() {
        return ipServer;
    }

    public String getIpTimeServer() {
        return ipTimeServer;
    }

    public String getNetmask() {
        return netmask;
    }

    public int getChData() {
        return chData;
    }

    public int getChWakeup() {
        return chWakeup;
    }

    public int getChScan() {
        return chScan;
    }

    public int getRefreshStart() {
        return refreshStart;
    }

    public int getFlexibleDefault() {
        return flexibleDefault;
    }

    public int getWakeupOrder() {
        return wakeupOrder;
    }

    public int getPhyMode() {
        return phyMode;
    }

    public int getChBeacon() {
        return chBeacon;
    }

    public int getMachId() {
        return machId;
    }

    public int getIntegMachId() {
        return integMachId;
    }

    public boolean isSegConfig() {
        return segConfig;
    }

    public int getSegNum() {
        return segNum;
    }

    /**
     * Setters store the argument unchanged, with no range or format check; for example, an empty
     * or null netmask is kept as given.
     */
    public void setIpServer(final String ipServer) {
        this.ipServer = ipServer;
    }

    public void setIpTimeServer(final String ipTimeServer) {
        this.ipTimeServer = ipTimeServer;
    }

    public void setNetmask(final String netmask) {
        this.netmask = netmask;
    }

    public void setChData(final int chData) {
        this.chData = chData;
    }

    public void setChWakeup(final int chWakeup) {
        this.chWakeup = chWakeup;
    }

    public void setChScan(final int chScan) {
        this.chScan = chScan;
    }

    public void setRefreshStart(final int refreshStart) {
        this.refreshStart = refreshStart;
    }

    public void setFlexibleDefault(final int flexibleDefault) {
        this.flexibleDefault = flexibleDefault;
    }

    public void setWakeupOrder(final int wakeupOrder) {
        this.wakeupOrder = wakeupOrder;
    }

    public void setPhyMode(final int phyMode) {
        this.phyMode = phyMode;
    }

    public void setChBeacon(final int chBeacon) {
        this.chBeacon = chBeacon;
    }

    public void setMachId(final int machId) {
        this.machId = machId;
    }

    public void setIntegMachId(final int integMachId) {
        this.integMachId = integMachId;
    }

    public void setSegConfig(final boolean segConfig) {
        this.segConfig = segConfig;
    }

    public void setSegNum(final int segNum) {
        this.segNum = segNum;
    }
}
