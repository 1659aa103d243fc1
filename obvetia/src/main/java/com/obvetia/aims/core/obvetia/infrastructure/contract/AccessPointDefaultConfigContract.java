/*
 * Holds the default configuration sent out to an access point: server addresses and URLs, time
 * settings, on/off switches and timing limits, all read and written through Lombok getters and
 * setters. Switch-like fields are ints, and the boolean setters below turn true or false into 1 or
 * 0 before storing. With NON_NULL inclusion, String fields left null are dropped from the JSON.
 * Every int field is always written, as 0 when it was never set.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.BooleanUtils;

/**
 * DefaultConfigure
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessPointDefaultConfigContract extends OutboundContract {

    private String storeCode;
    private String siteCode;
    private int divisionCode;
    private int apiVersion;
    private String ipServer;
    private String ipServerUrl;
    private String ipTimeServer;
    private String timeZone;
    private int enableStatus7;
    private String channelList;
    private int serverSsl;
    private String hostName;
    private int flexibleDefault;
    private String pickingUrl;
    private String tapGoUrl;
    private String lbsUrl;
    private String otaManagerUrl;
    private String gatewayFwUrl;
    private String inboundLinkerJobQueueRoutingKey;
    private int whiteListEnabled;
    private int tagAliveTime;
    private int aesEnable;
    private int acsEnable;
    private int noiseCheckTime;
    private int noiseThreshold;
    private int lostTime;
    private int batteryIcon;
    private int logoDisplayTime;
    private int beaconLossLimit;
    private int reactivationRetryLimit;
    private int scanPeriodSet;
    private int tngStart;
    private int tngEnd;
    private int updatePageUnlock;
    private int statusPeriod;
    private int statusCount;
    private int limitStatus;
    private int pageBackTime;
    private int chAlive;
    private int chLbs;

    /**
     * Converts boolean to integer
     *
     * @param aesEnable boolean
     */
    public void setAesEnable(final boolean aesEnable) {
        // Stores 1 for true and 0 for false. Because a one-argument method with this name exists,
        // Lombok generates no int setter for aesEnable.
        this.aesEnable = BooleanUtils.toInteger(aesEnable);
    }

    /**
     * Converts boolean to integer
     *
     * @param acsEnable boolean
     */
    public void setAcsEnable(final boolean acsEnable) {
        // Same 1/0 conversion as setAesEnable, and likewise no int setter is generated for
        // acsEnable.
        this.acsEnable = BooleanUtils.toInteger(acsEnable);
    }

    /**
     * Extra setter under a different name; Lombok's setBatteryIcon still exists and writes the
     * same field.
     */
    public void setBatteryIconMode(final int batteryIconMode) {
        this.batteryIcon = batteryIconMode;
    }

    public void setTapGoStartTime(final int tapGoStartTime) {
        // Fills tngStart; tngEnd below is filled the same way from the end time.
        this.tngStart = tapGoStartTime;
    }

    public void setTapGoEndTime(final int tapGoEndTime) {
        this.tngEnd = tapGoEndTime;
    }

    public void setUpdatePageUnlock(final boolean updatePageUnlock) {
        // true is stored as 1 and false as 0.
        this.updatePageUnlock = BooleanUtils.toInteger(updatePageUnlock);
    }

}
