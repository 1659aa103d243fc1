/*
 * Holds the reported state of one label device as an embeddable value. Fields without @Transient
 * become columns of the owning entity, while the @Transient ones hold runtime data that is never
 * stored. setProductInfo normalizes the raw product string. That lets getProductYear,
 * isConfigurableLed and isMultiLed test only for null and empty before splitting it on commas and
 * reading hex fields.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.embeddable.EndDeviceStatus;
import com.obvetia.aims.core.entity.util.EndDeviceTypeNotFoundException;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Transient;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.BitSet;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Embeddable
@Getter
@Setter
@Slf4j
public class SLabelStatus implements EndDeviceStatus {

    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Both constants declare the same RSSI bounds, a minimum of -127 and a maximum of 0, exposed
     * through getMinRssi and getMaxRssi.
     */
    public enum Channel {
        DATA(-127, 0),
        WAKEUP(-127, 0);

        private final int minRssi;
        private final int maxRssi;

        Channel(final int minRssi, final int maxRssi) {
            this.minRssi = minRssi;
            this.maxRssi = maxRssi;
        }

        public int getMinRssi() {
            return minRssi;
        }

        public int getMaxRssi() {
            return maxRssi;
        }
    }

    @Transient
    private long id = 0;

    @Transient
    private String code;

    @Transient
    private String macAddress;

    @Transient
    private int index;

    @Transient
    private long jobNumber;

    @Transient
    private String typeCode;

    @Transient
    private int shortAddress;

    @Transient
    private int buttonEvent;

    @Transient
    private String buttonCounters;

    @Transient
    private boolean sendNew;

    @Transient
    private boolean activeHandoff;

    @Transient
    private Date updateTime;

    /**
     * Stored under an explicit column name, while the unannotated fields below use the persistence
     * provider's default naming.
     */
    @Column(name = "wakeup_channel_rssi")
    private int wakeUpChannelRssi;

    /**
     * Persisted as the constant's name rather than its ordinal. Reordering UpdateStatus is
     * harmless, but renaming a constant breaks loading of rows that hold the old name.
     */
    @Enumerated(EnumType.STRING)
    private EndDevice.UpdateStatus updateStatus;

    private int firmwareVersion;

    private int dataChannelRssi;

    private String batteryLevel;

    private int pageCount;

    private String info;

    private String productInfo;

    private int temperature;

    /**
     * Checks a non-null code by looking up its device type. On EndDeviceTypeNotFoundException it
     * logs a warning and rethrows, so the field keeps its previous value. A null code skips the
     * lookup and is stored as is.
     */
    public void setCode(final String code) {
        try {
            if (code != null) {
                EndDeviceUtils.getEndDeviceType(code);
            }
        } catch (final EndDeviceTypeNotFoundException exception) {
            log.warn("Invalid EndDeviceType: [macAddress={}, typeCode={}]", macAddress, typeCode);
            throw exception;
        }
        this.code = code;
    }

    /**
     * Maps null, empty and the single value "0" to null, so the other methods can treat null as
     * the only marker of absent product info.
     */
    public void setProductInfo(final String productInfo) {
        this.productInfo = productInfo != null && !productInfo.isEmpty() && !productInfo.equals("0") ? productInfo : null;
    }

    // productInfo holds comma-separated hex fields: flags at [1], epoch seconds at [2]
    public int getProductYear() {
        // Stays 0 when product info is absent or any condition below fails.
        int productYear = 0;
        if (this.productInfo != null && !this.productInfo.isEmpty()) {
            final String[] productInfo = this.productInfo.split(",");
            // Needs at least three fields, bit 3 set in the flags and a timestamp other than eight
            // zeros. For example, "x,8,5F5E1000" has flags 8 (binary 1000, bit 3 set) and
            // 0x5F5E1000 = 1600000000 seconds, which falls in 2020.
            if (2 < productInfo.length && BitSet.valueOf(new long[]{Integer.parseInt(productInfo[1], 16)}).get(3)
                    && !productInfo[2].equals("00000000")) {
                // The year is taken in UTC, so it does not shift with the server's time zone near
                // a year boundary.
                productYear = Instant.ofEpochSecond(Long.parseLong(productInfo[2], 16)).atZone(ZoneId.of("UTC")).getYear();
            }
        }
        return productYear;
    }

    /**
     * Tests bit 2 of the hex flags in the second comma-separated field, so flags "4" (binary 100)
     * gives true.
     */
    public boolean isConfigurableLed() {
        return productInfo != null && !productInfo.isEmpty()
                && BitSet.valueOf(new long[]{Integer.parseInt(productInfo.split(",")[1], 16)}).get(2);
    }

    /**
     * Same test on bit 7, so flags "80" gives true, and "84" makes both this and isConfigurableLed
     * true.
     */
    public boolean isMultiLed() {
        return productInfo != null && !productInfo.isEmpty()
                && BitSet.valueOf(new long[]{Integer.parseInt(productInfo.split(",")[1], 16)}).get(7);
    }

    @Override
    public String toString() {
        // Builds a new SimpleDateFormat on each call because that class is not thread-safe. The
        // date prints in the JVM default time zone, and a missing update time prints as null.
        return "(id=" + getId() + ", " + getMacAddress() + ", index=" + getIndex() + ", jobNumber=" + getJobNumber()
                + ", " + getUpdateStatus() + ", "
                + (getUpdateTime() == null ? null : new SimpleDateFormat(DATE_FORMAT).format(getUpdateTime()))
                + ", info=" + getInfo() + ", productInfo=" + getProductInfo() + ", fwVersion=" + getFirmwareVersion()
                + ", rssi=(" + getWakeUpChannelRssi() + "/" + getDataChannelRssi() + ")"
                + ", " + getBatteryLevel() + ", " + getShortAddress() + ", " + getTemperature() + ", " + isSendNew()
                + ")";
    }

}
