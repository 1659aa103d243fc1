/*
 * Carries one access point status report: its IP and MAC, gateway status and config, and a status
 * entry for each end device. Each EndDeviceStatusContract turns its raw data into an SLabelStatus
 * through getSLabelStatus. It reads the positional status list when that list has elements and the
 * nStatus object otherwise. Any exception in that conversion is logged and yields null, so callers
 * must skip null results. generateCode runs only after the type code, firmware version and MAC are
 * set, because the code is built from them.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.infrastructure.contract.InboundContract;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Access Point status
 */
@Getter
@Setter
@ToString
@Slf4j
public final class AccessPointStatusInboundContract extends InboundContract {

    private static final long serialVersionUID = 1L;

    /**
     * Kept out of the Lombok toString output.
     */
    @ToString.Exclude
    private String key;
    private String gwIp;
    private String gwMac;
    private AccessPointStatusContract gwStatus;
    private AccessPointConfigContract gwConfig;
    private Collection<EndDeviceStatusContract> tagStatus = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    public static class EndDeviceStatusContract implements Serializable {

        private static final long serialVersionUID = 1L;

        private String mac;
        private int sendNew;
        private int handoff;

        /**
         * 0) status[0]  - Job number (hex)
         * 1) status[1]  - Firmware version
         * 2) status[2]  - Wakeup Channel Rssi
         * 3) status[3]  - Data Channel Rssi
         * 4) status[4]  - Battery Info
         * 5) status[5]  - Updatable Info
         * 6) [6]        - not used
         * 7) [7]        - not used
         * 8) status[8]  - Update Status
         * 9) status[9]  - Time (yyyy-MM-dd HH:mm:ss), used when no timestamp is present
         * 10) [10]       - not used
         * 11) status[11] - Page Count (for E-Paper page)
         * 12) status[12] - Short Address
         * 13) status[13] - Index
         * 14) status[14] - Temperature value
         * 15) status[15] - Type code
         * 16) status[16] - not used
         * 17) status[17] - Timestamp (Unix epoch seconds)
         * 18) status[18] - Product info
         */
        private Collection<Object> status = new ArrayList<>();

        /**
         * Status in object form, used when status[] is empty
         */
        @JsonProperty("nStatus")
        private NStatusContract nStatus;

        /**
         * If available, it takes data from status[], otherwise it takes data from nStatus
         *
         * @return EndDevice status entity
         */
        public SLabelStatus getSLabelStatus() {

            // Returned as it is when status is empty and nStatus is null, so that case gives a
            // blank object rather than null.
            final SLabelStatus sLabelStatus = new SLabelStatus();

            try {
                if (!status.isEmpty()) {
                    // Index access needs a List, and a Collection of another kind makes this cast
                    // throw, which the catch turns into null; from here on the local name hides
                    // the field.
                    final List<Object> status = (List<Object>) getStatus();
                    final int statusSize = status.size();
                    // The job number arrives as hex text, e.g. "1A" gives 26.
                    sLabelStatus.setJobNumber(Long.parseLong((String) status.get(0), 16));
                    // With at least 18 elements, index 17 holds epoch seconds, which JSON parsing
                    // may give as Integer or Long, so both are unboxed to long. Shorter lists fall
                    // back to the text time at index 9, parsed in the JVM default time zone.
                    sLabelStatus.setUpdateTime(17 < statusSize
                        ? Date.from(Instant.ofEpochSecond(
                            status.get(17) instanceof Integer
                                ? ((Integer) status.get(17)).longValue()
                                : (Long)status.get(17)))
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) status.get(9))
                    );
                    sLabelStatus.setMacAddress(EndDeviceUtils.hyphenateMacAddress(mac));
                    sLabelStatus.setFirmwareVersion((Integer) status.get(1));
                    // RSSI arrives as a positive magnitude and is stored negated, e.g. 65 becomes
                    // -65; negateExact throws only for Integer.MIN_VALUE.
                    sLabelStatus.setWakeUpChannelRssi(Math.negateExact((Integer) status.get(2)));
                    sLabelStatus.setDataChannelRssi(Math.negateExact((Integer) status.get(3)));
                    sLabelStatus.setBatteryLevel((String) status.get(4));
                    sLabelStatus.setInfo((String) status.get(5));
                    sLabelStatus.setUpdateStatus(EndDevice.UpdateStatus.parseInt((Integer) status.get(8)));
                    sLabelStatus.setPageCount((Integer) status.get(11));
                    sLabelStatus.setShortAddress((Integer) status.get(12));
                    sLabelStatus.setIndex((Integer) status.get(13));
                    // Lists of at most 14 elements carry no temperature, which is stored as 0.
                    sLabelStatus.setTemperature(14 < statusSize ? (Integer) status.get(14) : 0);
                    // The type code is kept only if index 15 exists, is non-empty and is not
                    // "FFFF", and its first character is dropped, e.g. "A1B2" gives "1B2";
                    // otherwise it is null.
                    sLabelStatus.setTypeCode(15 < statusSize && !((String) status.get(15)).isEmpty() && !status.get(15).equals("FFFF") ? ((String) status.get(15)).substring(1) : null);
                    sLabelStatus.setSendNew(BooleanUtils.toBoolean(sendNew));
                    sLabelStatus.setActiveHandoff(BooleanUtils.toBoolean(handoff));
                    sLabelStatus.setProductInfo( 18 < statusSize ? (String) status.get(18): null);
                    // A code is generated only when a type code was kept, because generateCode
                    // appends it.
                    Optional.ofNullable(sLabelStatus.getTypeCode()).ifPresent(typeCode -> {
                        final String runtimeCode = generateCode(sLabelStatus);
                        sLabelStatus.setCode(runtimeCode);
                    });
                } else if (nStatus != null) {
                    sLabelStatus.setJobNumber(nStatus.getJobNumber());
                    // Unlike the list branch, a null type code here throws into the catch, and the
                    // code below is always generated.
                    sLabelStatus.setTypeCode(nStatus.getTypeCode().substring(1));
                    // When the epoch value is 0, the text update time is parsed instead.
                    sLabelStatus.setUpdateTime(nStatus.getEpochUpdateTime() == 0l
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(nStatus.getUpdateTime())
                        : Date.from(Instant.ofEpochSecond(nStatus.getEpochUpdateTime()))
                    );
                    sLabelStatus.setFirmwareVersion(nStatus.getFirmwareVersion());
                    sLabelStatus.setSendNew(BooleanUtils.toBoolean(sendNew));
                    sLabelStatus.setActiveHandoff(BooleanUtils.toBoolean(handoff));
                    // Only the data channel RSSI comes from nStatus. Wake-up RSSI, page count and
                    // short address stay unset, while button event and counters are set only in
                    // this branch.
                    sLabelStatus.setDataChannelRssi(Math.negateExact(nStatus.getDataChannelRssi()));
                    sLabelStatus.setBatteryLevel(nStatus.getBatteryLevel());
                    sLabelStatus.setInfo(nStatus.getUpdatableInfo());
                    sLabelStatus.setProductInfo(nStatus.getProductInfo());
                    sLabelStatus.setUpdateStatus(EndDevice.UpdateStatus.parseInt(nStatus.getUpdateStatus()));
                    sLabelStatus.setIndex(nStatus.getIndex());
                    sLabelStatus.setTemperature(nStatus.getTemperature());
                    sLabelStatus.setButtonEvent(nStatus.getButtonEvent());
                    sLabelStatus.setButtonCounters(nStatus.getButtonCounters());
                    // nStatus carries only the short mac, so the fixed prefix is prepended
                    sLabelStatus.setMacAddress(EndDeviceUtils.hyphenateMacAddress(
                        EndDeviceUtils.MAC_ADDRESS_PREFIX + mac));
                    final String runtimeCode = generateCode(sLabelStatus);
                    sLabelStatus.setCode(runtimeCode);
                }
                return sLabelStatus;
            } catch (Exception e) {
                // Any failure, such as a bad cast, a missing index, or a hex or date parse error,
                // drops this entry: its raw data goes to the error log and null is returned.
                log.error("Skipping SLabelStatus: sLabelStatus={}",
                    !status.isEmpty() ? getStatus() : getNStatus(), e);
                return null;
            }
        }

        /**
         * Generate runtime code
         *
         * @param sLabelStatus sLabel's status
         * @return runtime code
         */
        private String generateCode(final SLabelStatus sLabelStatus) {
            // Firmware versions below 10 give "0", which adds no year prefix. Otherwise the
            // product year string loses its first two characters, so a four-character year adds
            // its last two.
            final String productYear = sLabelStatus.getFirmwareVersion() < 10
                ? "0"
                : String.valueOf(sLabelStatus.getProductYear());
            // The list branch holds a full MAC and uses it from index 8 on, e.g.
            // "B8BA94FF00000001" gives "00000001". The nStatus branch uses its short mac whole.
            // With firmware 5 and type code "1B2", the sub code is "000000011B2" before the
            // checksum is appended.
            final String subCode = (productYear.equals("0") ? "" : productYear.substring(2))
                .concat(mac.substring(status.isEmpty() ? 0 : 8))
                .concat(sLabelStatus.getTypeCode());
            return subCode + EndDeviceUtils.generateCodeChecksum(subCode);
        }

    }

}
