/*
 * Holds the access point configuration read from JSON: Jackson fills it through the setters, and
 * callers read it through the getters and toString. Most properties bind under their field names.
 * gMode and wTxPower carry explicit names, and segConfig arrives as a number but is kept as a
 * boolean. Keys absent from the input leave Java defaults in place: null for strings, 0 for ints
 * and false for segConfig.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.obvetia.aims.core.entity.serializer.BooleanSerializer;
import com.obvetia.aims.core.infrastructure.contract.InboundContract;

import org.apache.commons.lang3.BooleanUtils;

/**
 * アクセスポイントコンフィグレーションコンフィグ情報取得用コントラクト
 */
public final class AccessPointConfigContract extends InboundContract {

    /** シリアルバージョン */
    private static final long serialVersionUID = 1L;

    /**
     *  attribute: "Access point get config" の内容
     */
    @JsonProperty("gMode")
    private int gMode;
    /**
     * Named explicitly so the key keeps the spelling "wTxPower". From the accessor names alone,
     * Jackson's default naming would give "wtxPower", and input using the mixed-case key would not
     * bind.
     */
    @JsonProperty("wTxPower")
    private int wTxPower;
    /**
     * From here on the fields carry no annotation, so each binds through its matching setter to
     * the JSON key spelled exactly like its name, for example "apiCompatibility".
     */
    private int apiCompatibility;
    /**
     * String fields such as this one are stored as the raw text received. Nothing in this class
     * checks their form, and they stay null when the key is missing.
     */
    private String ipServer;
    private String ipTimeServer;
    private String ipDefGw;
    private String ipDns;
    private String ip;
    private String netmask;
    private String mac;
    /**
     * Int fields such as this one stay 0 when the key is missing, so a stored 0 cannot be told
     * apart from an absent value.
     */
    private int totalNumGway;
    private int machId;
    private int chData;
    private int chScan;
    private int chWakeup;
    private int refreshPeriod;
    private int slotTotal;
    private int slotActive;
    private int wuTagSize;
    private String verDaemon;
    private String setupMemo;
    /**
     * Held as a String, not an int, so callers receive text. Jackson's default settings also
     * accept a JSON number here and keep it as text.
     */
    private String webServerPort;
    /**
     * refreshStart, refreshEnd and the other int fields are taken as given; the class does not
     * relate them to each other or check any range.
     */
    private int refreshStart;
    private int refreshEnd;
    private int refreshInterval;
    private int refreshMode;
    private int supportedMode;
    /**
     * A separate field from ipServer: each is set only from its own key, and neither fills in the
     * other.
     */
    private String ipServerUrl;
    private int wuTagCnt;
    private int ntpInterval;
    /**
     * Kept as an int rather than converted to a boolean like segConfig, so it reads back exactly
     * as the number received; for example, 2 stays 2.
     */
    private int enableTelnet;
    private int sleepTime;
    private String companyCode;
    private String storeCode;
    private int serverSsl;
    private int sendEnable;
    private String hfsUrl;
    private int wakeupOrder;
    private int flexibleDefault;
    private int phyMode;
    private String tapGoUrl;
    /**
     * dhcpEnabled and dhcpCompleted both stay plain ints; neither is converted.
     */
    private int dhcpEnabled;
    private int dhcpCompleted;
    private int chBeacon;
    private int totalIntegMachId;
    private int integMachId;
    private int activeHandoff;
    private int maxLaunch;
    /**
     * The custom serializer applies when this contract is written out. Reading in goes through the
     * int setter below, not a boolean one.
     */
    @JsonSerialize(using = BooleanSerializer.class)
    private boolean segConfig;
    /**
     * Read in as a plain int with no conversion, unlike segConfig just above.
     */
    private int segNum;

    /**
     * segConfigは数値で受け取るため、0以外をtrueとしてbooleanに変換する
     *
     * @param segConfig セグメントコンフィグ
     */
    public void setSegConfig(final int segConfig) {
        // BooleanUtils.toBoolean(int) yields true for any non-zero value: 1 or 2 become true and 0
        // becomes false, so the original number is lost.
        this.segConfig = BooleanUtils.toBoolean(segConfig);
    }
    /**
     * Getters from here on return the stored values unchanged; the only one returning a converted
     * value is isSegConfig.
     */
    public int getGMode() {
        return this.gMode;
    }

    public int getWTxPower() {
        return this.wTxPower;
    }

    public int getApiCompatibility() {
        return this.apiCompatibility;
    }

    public String getIpServer() {
        return this.ipServer;
    }

    public String getIpTimeServer() {
        return this.ipTimeServer;
    }

    public String getIpDefGw() {
        return this.ipDefGw;
    }

    public String getIpDns() {
        return this.ipDns;
    }

    public String getIp() {
        return this.ip;
    }

    public String getNetmask() {
        return this.netmask;
    }

    public String getMac() {
        return this.mac;
    }

    public int getTotalNumGway() {
        return this.totalNumGway;
    }

    public int getMachId() {
        return this.machId;
    }

    public int getChData() {
        return this.chData;
    }

    public int getChScan() {
        return this.chScan;
    }

    public int getChWakeup() {
        return this.chWakeup;
    }

    public int getRefreshPeriod() {
        return this.refreshPeriod;
    }

    public int getSlotTotal() {
        return this.slotTotal;
    }

    public int getSlotActive() {
        return this.slotActive;
    }

    public int getWuTagSize() {
        return this.wuTagSize;
    }

    public String getVerDaemon() {
        return this.verDaemon;
    }

    public String getSetupMemo() {
        return this.setupMemo;
    }

    /**
     * Returns the text as stored, or null if the key never arrived.
     */
    public String getWebServerPort() {
        return this.webServerPort;
    }

    public int getRefreshStart() {
        return this.refreshStart;
    }

    public int getRefreshEnd() {
        return this.refreshEnd;
    }

    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    public int getRefreshMode() {
        return this.refreshMode;
    }

    public int getSupportedMode() {
        return this.supportedMode;
    }

    public String getIpServerUrl() {
        return this.ipServerUrl;
    }

    public int getWuTagCnt() {
        return this.wuTagCnt;
    }

    public int getNtpInterval() {
        return this.ntpInterval;
    }

    public int getEnableTelnet() {
        return this.enableTelnet;
    }

    public int getSleepTime() {
        return this.sleepTime;
    }

    public String getCompanyCode() {
        return this.companyCode;
    }

    public String getStoreCode() {
        return this.storeCode;
    }

    public int getServerSsl() {
        return this.serverSsl;
    }

    public int getSendEnable() {
        return this.sendEnable;
    }

    public String getHfsUrl() {
        return this.hfsUrl;
    }

    public int getWakeupOrder() {
        return this.wakeupOrder;
    }

    public int getFlexibleDefault() {
        return this.flexibleDefault;
    }

    public int getPhyMode() {
        return this.phyMode;
    }

    public String getTapGoUrl() {
        return this.tapGoUrl;
    }

    public int getDhcpEnabled() {
        return this.dhcpEnabled;
    }

    public int getDhcpCompleted() {
        return this.dhcpCompleted;
    }

    public int getChBeacon() {
        return this.chBeacon;
    }

    public int getTotalIntegMachId() {
        return this.totalIntegMachId;
    }

    public int getIntegMachId() {
        return this.integMachId;
    }

    public int getActiveHandoff() {
        return this.activeHandoff;
    }

    public int getMaxLaunch() {
        return this.maxLaunch;
    }

    /**
     * Returns the converted flag rather than the number received; for example, input 3 reads back
     * as true.
     */
    public boolean isSegConfig() {
        return this.segConfig;
    }

    public int getSegNum() {
        return this.segNum;
    }
    /**
     * Annotated because the setter name alone would give Jackson the property "gmode". With the
     * annotation, input keyed "gMode" is bound here.
     */
    @JsonProperty("gMode")
    public void setGMode(final int gMode) {
        this.gMode = gMode;
    }
    /**
     * Same reason as the gMode setter: without the annotation Jackson would look for "wtxPower".
     */
    @JsonProperty("wTxPower")
    public void setWTxPower(final int wTxPower) {
        this.wTxPower = wTxPower;
    }

    /**
     * Jackson calls unannotated setters like this one for keys equal to the field name; a key with
     * any other spelling is not routed here.
     */
    public void setApiCompatibility(final int apiCompatibility) {
        this.apiCompatibility = apiCompatibility;
    }

    public void setIpServer(final String ipServer) {
        this.ipServer = ipServer;
    }

    public void setIpTimeServer(final String ipTimeServer) {
        this.ipTimeServer = ipTimeServer;
    }

    public void setIpDefGw(final String ipDefGw) {
        this.ipDefGw = ipDefGw;
    }

    public void setIpDns(final String ipDns) {
        this.ipDns = ipDns;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setNetmask(final String netmask) {
        this.netmask = netmask;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public void setTotalNumGway(final int totalNumGway) {
        this.totalNumGway = totalNumGway;
    }

    public void setMachId(final int machId) {
        this.machId = machId;
    }

    public void setChData(final int chData) {
        this.chData = chData;
    }

    public void setChScan(final int chScan) {
        this.chScan = chScan;
    }

    public void setChWakeup(final int chWakeup) {
        this.chWakeup = chWakeup;
    }

    public void setRefreshPeriod(final int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    public void setSlotTotal(final int slotTotal) {
        this.slotTotal = slotTotal;
    }

    public void setSlotActive(final int slotActive) {
        this.slotActive = slotActive;
    }

    public void setWuTagSize(final int wuTagSize) {
        this.wuTagSize = wuTagSize;
    }

    /**
     * Setters store values as given; none trims, validates or converts, except setSegConfig.
     */
    public void setVerDaemon(final String verDaemon) {
        this.verDaemon = verDaemon;
    }

    public void setSetupMemo(final String setupMemo) {
        this.setupMemo = setupMemo;
    }

    public void setWebServerPort(final String webServerPort) {
        this.webServerPort = webServerPort;
    }

    public void setRefreshStart(final int refreshStart) {
        this.refreshStart = refreshStart;
    }

    public void setRefreshEnd(final int refreshEnd) {
        this.refreshEnd = refreshEnd;
    }

    public void setRefreshInterval(final int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setRefreshMode(final int refreshMode) {
        this.refreshMode = refreshMode;
    }

    public void setSupportedMode(final int supportedMode) {
        this.supportedMode = supportedMode;
    }

    public void setIpServerUrl(final String ipServerUrl) {
        this.ipServerUrl = ipServerUrl;
    }

    public void setWuTagCnt(final int wuTagCnt) {
        this.wuTagCnt = wuTagCnt;
    }

    public void setNtpInterval(final int ntpInterval) {
        this.ntpInterval = ntpInterval;
    }

    public void setEnableTelnet(final int enableTelnet) {
        this.enableTelnet = enableTelnet;
    }

    public void setSleepTime(final int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setCompanyCode(final String companyCode) {
        this.companyCode = companyCode;
    }

    public void setStoreCode(final String storeCode) {
        this.storeCode = storeCode;
    }

    public void setServerSsl(final int serverSsl) {
        this.serverSsl = serverSsl;
    }

    public void setSendEnable(final int sendEnable) {
        this.sendEnable = sendEnable;
    }

    public void setHfsUrl(final String hfsUrl) {
        this.hfsUrl = hfsUrl;
    }

    public void setWakeupOrder(final int wakeupOrder) {
        this.wakeupOrder = wakeupOrder;
    }

    public void setFlexibleDefault(final int flexibleDefault) {
        this.flexibleDefault = flexibleDefault;
    }

    public void setPhyMode(final int phyMode) {
        this.phyMode = phyMode;
    }

    public void setTapGoUrl(final String tapGoUrl) {
        this.tapGoUrl = tapGoUrl;
    }

    public void setDhcpEnabled(final int dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
    }

    public void setDhcpCompleted(final int dhcpCompleted) {
        this.dhcpCompleted = dhcpCompleted;
    }

    public void setChBeacon(final int chBeacon) {
        this.chBeacon = chBeacon;
    }

    public void setTotalIntegMachId(final int totalIntegMachId) {
        this.totalIntegMachId = totalIntegMachId;
    }

    public void setIntegMachId(final int integMachId) {
        this.integMachId = integMachId;
    }

    public void setActiveHandoff(final int activeHandoff) {
        this.activeHandoff = activeHandoff;
    }

    public void setMaxLaunch(final int maxLaunch) {
        this.maxLaunch = maxLaunch;
    }

    /**
     * segConfig has no setter here because its only setter, above, takes an int and converts it.
     */
    public void setSegNum(final int segNum) {
        this.segNum = segNum;
    }

    /**
     * Lists every instance field in declaration order, each read through its getter. Null strings
     * print as "null", and segConfig prints as true or false.
     */
    @Override
    public String toString() {
        // Values such as setupMemo, mac and companyCode appear in full, so anything logged this
        // way carries them verbatim.
        return "AccessPointConfigContract(gMode=" + this.getGMode() + ", wTxPower=" + this.getWTxPower() + ", apiCompatibility=" + this.getApiCompatibility() + ", ipServer="
                + this.getIpServer() + ", ipTimeServer=" + this.getIpTimeServer() + ", ipDefGw=" + this.getIpDefGw() + ", ipDns=" + this.getIpDns() + ", ip=" + this.getIp() + ", netmask="
                + this.getNetmask() + ", mac=" + this.getMac() + ", totalNumGway=" + this.getTotalNumGway() + ", machId=" + this.getMachId() + ", chData=" + this.getChData() + ", chScan="
                + this.getChScan() + ", chWakeup=" + this.getChWakeup() + ", refreshPeriod=" + this.getRefreshPeriod() + ", slotTotal=" + this.getSlotTotal() + ", slotActive="
                + this.getSlotActive() + ", wuTagSize=" + this.getWuTagSize() + ", verDaemon=" + this.getVerDaemon() + ", setupMemo=" + this.getSetupMemo() + ", webServerPort="
                + this.getWebServerPort() + ", refreshStart=" + this.getRefreshStart() + ", refreshEnd=" + this.getRefreshEnd() + ", refreshInterval=" + this.getRefreshInterval()
                + ", refreshMode=" + this.getRefreshMode() + ", supportedMode=" + this.getSupportedMode() + ", ipServerUrl=" + this.getIpServerUrl() + ", wuTagCnt=" + this.getWuTagCnt()
                + ", ntpInterval=" + this.getNtpInterval() + ", enableTelnet=" + this.getEnableTelnet() + ", sleepTime=" + this.getSleepTime() + ", companyCode=" + this.getCompanyCode()
                + ", storeCode=" + this.getStoreCode() + ", serverSsl=" + this.getServerSsl() + ", sendEnable=" + this.getSendEnable() + ", hfsUrl=" + this.getHfsUrl() + ", wakeupOrder="
                + this.getWakeupOrder() + ", flexibleDefault=" + this.getFlexibleDefault() + ", phyMode=" + this.getPhyMode() + ", tapGoUrl=" + this.getTapGoUrl() + ", dhcpEnabled="
                + this.getDhcpEnabled() + ", dhcpCompleted=" + this.getDhcpCompleted() + ", chBeacon=" + this.getChBeacon() + ", totalIntegMachId=" + this.getTotalIntegMachId()
                + ", integMachId=" + this.getIntegMachId() + ", activeHandoff=" + this.getActiveHandoff() + ", maxLaunch=" + this.getMaxLaunch() + ", segConfig=" + this.isSegConfig()
                + ", segNum=" + this.getSegNum() + ")";
    }
}
