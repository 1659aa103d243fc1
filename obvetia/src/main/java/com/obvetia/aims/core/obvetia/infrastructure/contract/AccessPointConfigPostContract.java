/*
 * Carries the access point settings to be sent out as JSON, and Jackson writes each getter as a
 * property of the same name. NON_NULL drops only the String fields left null. The int fields,
 * being primitives, are always written, as 0 if never set. segConfig is taken in as a boolean and
 * stored as 1 or 0.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import org.apache.commons.lang3.BooleanUtils;

/**
 * アクセスポイントコンフィグ情報設定用コントラクト
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class AccessPointConfigPostContract extends OutboundContract {

    /**
     * コンフィグのattribute: "Access point set config" の内容
     */
    private String siteCode;
    /**
     * Int fields from here on are always present in the output, so any left unset go out as 0.
     */
    private int machId;
    private int chData;
    private int chWakeup;
    private int refreshStart;
    private int chBeacon;
    private int integMachId;
    /**
     * No int setter exists. The value is set only through the boolean setter below; otherwise it
     * stays 0.
     */
    private int segConfig;
    private int segNum;
    /**
     * These String fields are left out of the output entirely when null.
     */
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;

    /**
     * コンフィグのsegConfigボックスにおいて、trueが1のため変換する
     *
     * @param segConfig セグメントコンフィグ設定
     */
    public void setSegConfig(final boolean segConfig) {
        // BooleanUtils.toInteger maps true to 1 and false to 0.
        this.segConfig = BooleanUtils.toInteger(segConfig);
    }

    public String getSiteCode() {
        return this.siteCode;
    }
    public int getMachId() {
        return this.machId;
    }

    public int getChData() {
        return this.chData;
    }

    public int getChWakeup() {
        return this.chWakeup;
    }

    public int getRefreshStart() {
        return this.refreshStart;
    }

    public int getChBeacon() {
        return this.chBeacon;
    }

    public int getIntegMachId() {
        return this.integMachId;
    }

    /**
     * Returns the number, so the JSON value is 1 or 0, not true or false.
     */
    public int getSegConfig() {
        return this.segConfig;
    }

    public int getSegNum() {
        return this.segNum;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getSubnetMask() {
        return this.subnetMask;
    }

    public String getDefaultGateway() {
        return this.defaultGateway;
    }
    public void setSiteCode(final String siteCode) {
        this.siteCode = siteCode;
    }
    public void setMachId(final int machId) {
        this.machId = machId;
    }

    public void setChData(final int chData) {
        this.chData = chData;
    }

    public void setChWakeup(final int chWakeup) {
        this.chWakeup = chWakeup;
    }

    public void setRefreshStart(final int refreshStart) {
        this.refreshStart = refreshStart;
    }

    public void setChBeacon(final int chBeacon) {
        this.chBeacon = chBeacon;
    }

    public void setIntegMachId(final int integMachId) {
        this.integMachId = integMachId;
    }

    public void setSegNum(final int segNum) {
        this.segNum = segNum;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setSubnetMask(final String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public void setDefaultGateway(final String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

}
