/*
 * Maps a label end device to the database and holds the rules for merging new data into it.
 * Setters do more than assign: setCode works out the MAC address from the code, setStatus merges
 * an incoming status with the stored one according to its update status, setButtons applies mode
 * changes, and setAlarmStatus clears alarm buttons. toModeAsLong packs the scan settings and the
 * four button modes into one 32-bit value. Picking status and LED sequence are also read directly
 * through native queries.
 */
package com.obvetia.aims.core.obvetia.entity;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.util.EndDeviceTypeCodeDigitNotFoundException;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelButton;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelPickingStatus;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.Max;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(indexes = {
        @Index(name = "idx_slabel_battery_level", columnList = "battery_level"),
        @Index(name = "idx_slabel_data_channel_rssi", columnList = "data_channel_rssi")
})
@DynamicUpdate
@NamedNativeQueries({
        @NamedNativeQuery(
                name = "SLabel.findLedSequenceById",
                query = "SELECT led_sequence FROM slabel WHERE id=?1"
        ),
        @NamedNativeQuery(
                name = "SLabel.findPickingStatusById",
                query = "SELECT picking_status FROM slabel WHERE id=?1"
        )

})
public class SLabel extends EndDevice {

    private static final long serialVersionUID = 1L;

    private String attribute;

    private int shortAddress;

    private int scanPeriod;

    private int activationRetryPeriod;

    private int scanRetryCount;

    private int connectThreshMode;

    private boolean isScanDirect;

    private boolean isHibernate;

    @Enumerated(EnumType.STRING)
    private AlarmStatus alarmStatus = AlarmStatus.OFF;

    // Transient, so JPA neither saves nor loads this field. SLabel.findLedSequenceById reads the
    // led_sequence column directly instead. setLedSequence keeps non-negative inputs within
    // 1..255.
    @Max(255)
    @Transient
    private int ledSequence;

    // Once set to a non-null value, it cannot be replaced through setPickingStatus.
    @Column(columnDefinition = "clob")
    @Basic(fetch = FetchType.LAZY)
    private SLabelPickingStatus pickingStatus;

    // Keyed by button position. The column name index is quoted because INDEX is a reserved word
    // in SQL. toModeAsLong reads positions 1 to 4.
    @ElementCollection
    @CollectionTable(
            name = "slabel_button",
            joinColumns = @JoinColumn(name = "slabel_id"))
    @MapKeyColumn(name = "\"index\"")
    private Map<Integer, SLabelButton> buttons = new HashMap<>();

    // These overrides give the embedded status fields the exact column names that the table
    // indexes refer to.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "batteryLevel", column = @Column(name = "battery_level")),
            @AttributeOverride(name = "dataChannelRssi", column = @Column(name = "data_channel_rssi"))
    })
    private SLabelStatus status = new SLabelStatus();

    // The stored code is uppercased, but the MAC address is worked out from the code as passed in.
    // It is only worked out when no MAC is set yet. If that fails, the MAC stays null, and a null
    // code throws on toUpperCase.
    @Override
    public void setCode(String code) {
        super.setCode(code.toUpperCase());

        if (getMacAddress() == null) {
            try {
                setMacAddress(EndDeviceUtils.getMacAddressByCode(code));
            } catch (IllegalArgumentException | EndDeviceTypeCodeDigitNotFoundException e) {
                setMacAddress(null);
            }
        }
    }

    // Recomputes the reactive flag from the new type, and replaces a null NFC value with an empty
    // string.
    @Override
    public void setType(EndDeviceType type) {
        super.setType(type);
        setReactive(EndDeviceUtils.isReactive(type));
        setNfcData(getNfcData() == null ? "" : getNfcData());
    }

    // Turning the alarm OFF also resets the alarm status of every button in ALARM or
    // SYNCLOSS_ALARM_1 mode. Turning it ON leaves the buttons unchanged.
    public void setAlarmStatus(AlarmStatus alarmStatus) {
        this.alarmStatus = alarmStatus;
        if (this.alarmStatus == AlarmStatus.OFF) {
            buttons.values().stream()
                    .filter(button -> Set.of(SLabelButton.Mode.ALARM, SLabelButton.Mode.SYNCLOSS_ALARM_1).contains(button.getMode()))
                    .forEach(button -> button.setAlarmStatus(AlarmStatus.OFF));
        }
    }

    // Null or empty values are ignored, so the earlier attribute stays.
    public void setAttribute(String attribute) {
        if (attribute != null && !attribute.isEmpty())
            this.attribute = attribute;
    }

    // Set only once: any call made after a non-null picking status is stored has no effect.
    public void setPickingStatus(SLabelPickingStatus pickingStatus) {
        if (this.pickingStatus == null)
            this.pickingStatus = pickingStatus;
    }

    // For N_SYSTEM types whose first type code ends in C or D, all buttons are removed and the
    // input is ignored. Otherwise, each entry maps a position to a mode name. Mode.valueOf throws
    // IllegalArgumentException on an unknown name, so entries applied before the bad one remain
    // applied.
    public void setButtons(Map<Integer, String> buttons) {
        if (getType().getClassType() == EndDeviceType.ClassType.N_SYSTEM &&
                (getType().getTypeCode()[0].endsWith("C") || getType().getTypeCode()[0].endsWith("D"))) {
            this.buttons.clear();
        }
        else if (buttons != null) {
            buttons.forEach((index, mode) -> {
                if (SLabelButton.Mode.valueOf(mode) == SLabelButton.Mode.DISABLED)
                    this.buttons.remove(index);
                else {
                    // Reuses the existing button so that its other state, such as alarm status,
                    // survives a mode change. A new button is created only for a new position.
                    SLabelButton button = this.buttons.getOrDefault(index, new SLabelButton());
                    button.setMode(SLabelButton.Mode.valueOf(mode));
                    this.buttons.put(index, button);
                }
            });
        }
    }

    // Wraps the value into 1..255, and treats multiples of 256 as 1. For example, 300 becomes 44,
    // while 256 and 0 both become 1.
    public void setLedSequence(int ledSequence) {
        this.ledSequence = ledSequence % 256 == 0 ? 1 : ledSequence % 256;
    }

    // Mutates the incoming status: a missing product info is taken from the current status.
    // Afterwards, a zero short address in the incoming status keeps the current one. A null update
    // status or null info makes this method throw.
    public void setStatus(SLabelStatus status) {
        status.setProductInfo(status.getProductInfo() == null ? this.status.getProductInfo() : status.getProductInfo());

        switch (status.getUpdateStatus()) {
        case ACTIVATION_FAIL_0:
        case ACTIVATION_FAIL_6:
        case ACTIVATION_SUCCESS_2:
        case ACTIVATION_SUCCESS_5:
        case ACTIVATION_SUCCESS_7:
            // For activation results, zero temperature or RSSI readings are treated as absent and
            // carried over from the current status.
            status.setTemperature(status.getTemperature() == 0 ? this.status.getTemperature() : status.getTemperature());
            status.setDataChannelRssi(status.getDataChannelRssi() == 0 ? this.status.getDataChannelRssi() : status.getDataChannelRssi());
            status.setWakeUpChannelRssi(status.getWakeUpChannelRssi() == 0 ? this.status.getWakeUpChannelRssi() : status.getWakeUpChannelRssi());
            this.status = status;
            break;
        case ALIVE_REPORT:
        case BUTTON_REPORT:
            this.status = status;
            // The real update status is the sixth comma-separated field of info, read as hex. For
            // example, info "a,b,c,d,e,1F" gives 31, which is passed to UpdateStatus.parseInt.
            // Info with fewer than six fields throws ArrayIndexOutOfBoundsException.
            this.status.setUpdateStatus(
                    UpdateStatus.parseInt(
                            Integer.parseInt(status.getInfo().split(",")[5], 16)));
            break;
        case SUCCESS:
        case PACKET_TX_SUCCESS:
            this.status = status;
            // Only N_SYSTEM labels decode the update status from info. Other labels keep the
            // status they reported.
            this.status.setUpdateStatus(
                    getType().getClassType() == EndDeviceType.ClassType.N_SYSTEM
                            ? UpdateStatus.parseInt(
                            Integer.parseInt(status.getInfo().split(",")[5], 16))
                            : status.getUpdateStatus());
            break;
        // On timeout, the current status object is kept and only its update status and time
        // change, so the other fields of the incoming status are dropped.
        case ENDDEVICE_TIMEOUT:
            this.status.setUpdateStatus(UpdateStatus.ENDDEVICE_TIMEOUT);
            this.status.setUpdateTime(status.getUpdateTime());
            break;
        default:
            this.status = status;
            break;
        }

        shortAddress = status.getShortAddress() == 0 ? shortAddress : status.getShortAddress();
    }

    // Uses only identity fields, so building the string never touches lazy state such as buttons
    // or picking status.
    @Override
    public String toString() {
        return "[id=" + getId() + ", code=" + getCode() + ", macAddress=" + getMacAddress() + "]";
    }

    // Each field is prepended in turn, so the bit layout from most to least significant is:
    // connectThreshMode (2 bits), scanRetryCount (2), activationRetryPeriod (3), hibernate (1),
    // scanDirect (1), scanPeriod (7), then buttons 4, 3, 2 and 1 (4 bits each), making 32 bits in
    // total. leftPad only adds zeros and never truncates, so a value too wide for its field shifts
    // every field above it. Example: with all button bits zero, scanPeriod 5 and scanDirect true
    // give (5<<16)+(1<<23) = 8716288.
    public long toModeAsLong() {
        StringBuilder builder = new StringBuilder();

        // Positions with no button count as DISABLED. Button 1 is inserted first, so it ends up in
        // the lowest four bits.
        IntStream.rangeClosed(1, 4)
                .mapToObj(index -> buttons.containsKey(index) ? buttons.get(index).getMode() : SLabelButton.Mode.DISABLED)
                .forEach(mode -> builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(mode.getValue()), 4, "0")));
        builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(scanPeriod), 7, "0"));
        builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(isScanDirect ? 1 : 0), 1, "0"));
        builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(isHibernate ? 1 : 0), 1, "0"));
        builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(activationRetryPeriod), 3, "0"));
        builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(scanRetryCount), 2, "0"));
        builder.insert(0, StringUtils.leftPad(Integer.toBinaryString(connectThreshMode), 2, "0"));

        return Long.parseLong(builder.toString(), 2);
    }

    public static enum AlarmStatus {
        ON,
        OFF
    }

    public static enum PickingLinkStatus {
        NONE(-1),
        BLINK_FAIL(0),
        BLINK_SUCCESS(1),
        PICKING(2);

        private final int value;

        private PickingLinkStatus(int value) {
            this.value = value;
        }

        /**
         * Any value not listed, such as 3, returns NONE, which is the same as passing -1.
         */
        public static PickingLinkStatus parse(int value) {
            return Arrays.stream(PickingLinkStatus.values())
                    .filter(status -> status.value == value)
                    .findAny()
                    .orElse(NONE);
        }

        public int getValue() {
            return value;
        }
    }

    public String getAttribute() {
        return attribute;
    }

    public int getShortAddress() {
        return shortAddress;
    }

    public int getScanPeriod() {
        return scanPeriod;
    }

    public int getActivationRetryPeriod() {
        return activationRetryPeriod;
    }

    public int getScanRetryCount() {
        return scanRetryCount;
    }

    public int getConnectThreshMode() {
        return connectThreshMode;
    }

    public boolean isScanDirect() {
        return isScanDirect;
    }

    public boolean isHibernate() {
        return isHibernate;
    }

    public AlarmStatus getAlarmStatus() {
        return alarmStatus;
    }

    public int getLedSequence() {
        return ledSequence;
    }

    public SLabelPickingStatus getPickingStatus() {
        return pickingStatus;
    }

    public Map<Integer, SLabelButton> getButtons() {
        return buttons;
    }

    public SLabelStatus getStatus() {
        return status;
    }

    public void setShortAddress(final int shortAddress) {
        this.shortAddress = shortAddress;
    }

    public void setScanPeriod(final int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void setActivationRetryPeriod(final int activationRetryPeriod) {
        this.activationRetryPeriod = activationRetryPeriod;
    }

    public void setScanRetryCount(final int scanRetryCount) {
        this.scanRetryCount = scanRetryCount;
    }

    public void setConnectThreshMode(final int connectThreshMode) {
        this.connectThreshMode = connectThreshMode;
    }

    public void setScanDirect(final boolean isScanDirect) {
        this.isScanDirect = isScanDirect;
    }

    public void setHibernate(final boolean isHibernate) {
        this.isHibernate = isHibernate;
    }

    // Compares only through canEqual and base class equality. Label fields are ignored, which
    // matches hashCode.
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SLabel)) return false;
        final SLabel other = (SLabel) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SLabel;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
