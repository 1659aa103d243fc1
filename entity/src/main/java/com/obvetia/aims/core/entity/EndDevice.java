/*
 * Maps an end device to the enddevice table as an abstract JPA entity with joined inheritance,
 * with indexes for lookups by MAC address and by access point. Each device points to one
 * AccessPoint, which owns it through accesspoint_id, and to one Station. Both links are
 * many-to-one with the default eager fetch. The entity records the device's state, its last
 * message type, sequence and group, its page numbers and its update times. The nested enums list
 * the states, the unassign mode, the numeric result codes an access point reports, and the
 * catalogue of label types. EndDeviceUtils looks those types up by the type code inside a label
 * code.
 */
package com.obvetia.aims.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "enddevice", indexes = {
        @Index(name = "idx_enddevice_mac_address", columnList = "mac_address"),
        @Index(name = "idx_enddevice_accesspoint_id", columnList = "accesspoint_id"),
})
@Inheritance(strategy = InheritanceType.JOINED)
@DynamicUpdate
@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public abstract class EndDevice extends AimsCoreEntity {
    private static final long serialVersionUID = 1L;

    private String macAddress;

    @Enumerated(EnumType.STRING)
    private EndDeviceType type;

    // New devices start as UNASSIGNED, which is outside EndDeviceState.ONLINE.
    @Enumerated(EnumType.STRING)
    private EndDeviceState state = EndDeviceState.UNASSIGNED;

    @Enumerated(EnumType.STRING)
    private AimsCoreMessage.MessageType messageType;

    private long messageSequence;
    private String messageGroupId;

    @Enumerated(EnumType.STRING)
    private UnassignMode unassignMode = UnassignMode.NORMAL;

    private boolean reactive;
    private String nfcData;
    private long mode;
    private boolean schedule;
    private String ledConfig;

    private int currentPage = -1;
    private int returnPage = -1;
    private int exceptionPage = -1;

    private Date processUpdateTime;

    // Two setters share this property's name. Jackson ignores a whole property when any accessor
    // carries JsonIgnore, unless another accessor is marked JsonProperty. The mark on the field
    // therefore keeps the property, and JSON binds through the OffsetDateTime setter.
    @JsonProperty
    private OffsetDateTime statusUpdateTime;

    // The default eager fetch loads the access point with the device, though that access point's
    // own station stays lazy.
    @ManyToOne
    @JoinColumn(name = "accesspoint_id")
    private AccessPoint accessPoint;

    @ManyToOne
    @JoinColumn(name = "station_id")
    private Station station;

    @JsonIgnore
    public void setStatusUpdateTime(Date statusUpdateTime) {
        // Stores the same instant at offset +00:00; a null Date clears the field.
        this.statusUpdateTime = statusUpdateTime == null ? null : statusUpdateTime.toInstant().atOffset(ZoneOffset.UTC);
    }

    public void setStatusUpdateTime(OffsetDateTime statusUpdateTime) {
        this.statusUpdateTime = statusUpdateTime;
    }

    @Override
    public String toString() {
        // Shows only id, code and MAC, so printing never walks into the access point or the
        // station.
        return "[id=" + getId() + ", code=" + getCode() + ", macAddress=" + macAddress + "]";
    }

    /**
     * States of an end device: the states of its contents, and those of its unassignment.
     */
    public enum EndDeviceState implements State {
        STALE, SUCCESS, PROCESSING, TIMEOUT, UNASSIGNING, UNASSIGNED,
        ;

        /** States in which an end device is reachable through its access point. */
        public static final Set<EndDeviceState> ONLINE = Collections.unmodifiableSet(EnumSet.of(STALE, SUCCESS, PROCESSING));
    }

    public enum UnassignMode {
        NORMAL(0),
        ;

        private final int value;

        UnassignMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Result codes that an access point reports for an end device.
     */
    public enum UpdateStatus {
        /**
         * UNKNOWN is the fallback of parseInt, and no status has the value 0.
         */
        UNKNOWN(-1),
        SUCCESS(1),
        PACKET_TX_SUCCESS(2),
        PACKET_TX_FAIL(3),
        PARTIAL_PACKET_FAIL(4),
        HDR_FAIL(5),
        INVALID_CRC(6),
        DECOMPRESSION_FAIL(7),
        EPD_DISP_FAIL(8),
        EPD_PANEL_CRACK(9),
        NFC_WRITE_FAIL(10),
        INVALID_IMG_SIZE(11),
        ENDDEVICE_TIMEOUT(12),
        ALIVE_REPORT(13),
        BUTTON_REPORT(14),
        /**
         * The activation codes take 0x20 to 0x27, which are 32 to 39 in decimal and lie apart from
         * the values 1 to 14 above.
         */
        ACTIVATION_FAIL_0(0x20),
        ACTIVATION_SUCCESS_2(0x22),
        ACTIVATION_SUCCESS_5(0x25),
        ACTIVATION_FAIL_6(0x26),
        ACTIVATION_SUCCESS_7(0x27),
        ;

        private final int value;

        UpdateStatus(int value) {
            this.value = value;
        }

        /**
         * Searches linearly by value: parseInt(0x22) gives ACTIVATION_SUCCESS_2, and parseInt(0)
         * gives UNKNOWN.
         */
        public static UpdateStatus parseInt(int value) {
            return Arrays.stream(values()).filter(status -> status.value == value).findAny().orElse(UNKNOWN);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Label types; a label code holds one of the type codes of its type.
     */
    public enum EndDeviceType {
        /**
         * The only SEGMENT-category type: it has a 0 by 0 display and a single page, while every
         * image type here has 7 pages.
         */
        SEGMENT(new String[]{"A01"}, Category.SEGMENT, ClassType.NORMAL, ColorType.BINARY, 0, 0, 1, 0x01, 0, false, false),
        GRAPHIC_2_1(new String[]{"A21"}, Category.IMAGE, ClassType.NORMAL, ColorType.BINARY, 212, 104, 7, 0x21, 0, false, false),
        /**
         * The only type with a rotation other than 0, namely 90.
         */
        GRAPHIC_2_9_RED(new String[]{"B29"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_RED, 296, 128, 7, 0x29, 90, false, false),
        GRAPHIC_4_2_RED(new String[]{"B42"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_RED, 400, 300, 7, 0x42, 0, false, false),
        GRAPHIC_4_2_RED_NFC(new String[]{"B43"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_RED, 400, 300, 7, 0x43, 0, false, true),
        GRAPHIC_4_2_RED_243(new String[]{"B44"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_RED, 400, 300, 7, 0x44, 0, true, false),
        GRAPHIC_4_2_RED_NFC_243(new String[]{"B45"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_RED, 400, 300, 7, 0x45, 0, true, true),
        GRAPHIC_4_2_YEL(new String[]{"B46"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_YELLOW, 400, 300, 7, 0x46, 0, false, false),
        GRAPHIC_4_2_YEL_NFC(new String[]{"B47"}, Category.IMAGE, ClassType.REACTIVE, ColorType.TERNARY_YELLOW, 400, 300, 7, 0x47, 0, false, true),
        GRAPHIC_7_5_4C(new String[]{"B75"}, Category.IMAGE, ClassType.REACTIVE, ColorType.BIT2_4C, 800, 480, 7, 0x75, 0, false, true),
        /**
         * The only type with two type codes, so labels coded E26 and E2C both resolve to it. Its
         * N_SYSTEM class makes EndDeviceUtils.isNSystem true for both codes and cuts the access
         * point's MAC to its last 8 hex digits.
         */
        GRAPHIC_2_6_N(new String[]{"E26", "E2C"}, Category.IMAGE, ClassType.N_SYSTEM, ColorType.BINARY, 296, 152, 7, 0x26, 0, false, false),
        ;

        private final String[] typeCode;
        private final Category category;
        private final ClassType classType;
        private final ColorType colorType;
        private final int displayWidth;
        private final int displayHeight;
        private final int totalPage;
        private final int hexValue;
        private final int rotation;
        private final boolean flip;
        private final boolean nfc;

        EndDeviceType(String[] typeCode, Category category, ClassType classType, ColorType colorType, int displayWidth,
                      int displayHeight, int totalPage, int hexValue, int rotation, boolean flip, boolean nfc) {
            this.typeCode = typeCode;
            this.category = category;
            this.classType = classType;
            this.colorType = colorType;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.totalPage = totalPage;
            this.hexValue = hexValue;
            this.rotation = rotation;
            this.flip = flip;
            this.nfc = nfc;
        }

        public String[] getTypeCode() {
            // Returns a copy, so a caller cannot change the type codes that the lookups in
            // EndDeviceUtils rely on.
            return typeCode.clone();
        }

        public Category getCategory() {
            return category;
        }

        public ClassType getClassType() {
            return classType;
        }

        public ColorType getColorType() {
            return colorType;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        public int getDisplayHeight() {
            return displayHeight;
        }

        public int getTotalPage() {
            return totalPage;
        }

        public int getHexValue() {
            return hexValue;
        }

        public int getRotation() {
            return rotation;
        }

        public boolean isFlip() {
            return flip;
        }

        public boolean isNfc() {
            return nfc;
        }

        public enum Category {
            IMAGE(0),
            SEGMENT(1),
            ;

            private final int value;

            Category(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * EndDeviceUtils.isReactive is true for REACTIVE and N_SYSTEM, and false only for NORMAL.
         */
        public enum ClassType {
            NORMAL(0),
            REACTIVE(1),
            N_SYSTEM(2),
            ;

            private final int value;

            ClassType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public enum ColorType {
            BINARY, TERNARY_RED, TERNARY_YELLOW, BIT2_4C, BIT4_5C, BIT4_7C,
        }

        /**
         * For every color, multiLedBit is ledBit reversed: RED is "100" and "001", while GREEN,
         * MAGENTA and WHITE read the same both ways.
         */
        public enum LedColor {
            RED("100", "001"),
            GREEN("010", "010"),
            YELLOW("110", "011"),
            BLUE("001", "100"),
            MAGENTA("101", "101"),
            CYAN("011", "110"),
            WHITE("111", "111"),
            ;

            private final String ledBit;
            private final String multiLedBit;

            LedColor(String ledBit, String multiLedBit) {
                this.ledBit = ledBit;
                this.multiLedBit = multiLedBit;
            }

            public String getLedBit() {
                return ledBit;
            }

            public String getMultiLedBit() {
                return multiLedBit;
            }
        }
    }
}
