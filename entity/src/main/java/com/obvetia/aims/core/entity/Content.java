/*
 * Base record for one piece of content tied to a required end device and station, stored with
 * joined-table inheritance so each concrete subclass adds its own table joined to this one.
 * Hibernate keeps it in a transactional second-level cache region, and dynamic update writes only
 * the columns that changed. Setting the type also resets the index, and the static helpers build
 * the code string from a device code and an index.
 */
package com.obvetia.aims.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.LazyGroup;

/**
 * Equality and hash code come from the superclass alone, because no field here is explicitly
 * included.
 */
@Entity
@Table(indexes = {
        @Index(name = "idx_content_enddevice_id", columnList = "enddevice_id"),
        @Index(name = "idx_content_state_process_update_time", columnList = "state, process_update_time"),
})
@Inheritance(strategy = InheritanceType.JOINED)
@DynamicUpdate
@Cacheable
@Cache(region = "com.obvetia.aims.core.entity.Content", usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public abstract class Content extends AimsCoreEntity {
    protected static final long serialVersionUID = 1L;
    public static final int DEFAULT_CHECKSUM = 0;

    @Enumerated(EnumType.STRING)
    private ContentType type;

    @Enumerated(EnumType.STRING)
    private ContentState state;

    @Enumerated(EnumType.STRING)
    private AimsCoreMessage.MessageType messageType;

    private long transmissionSequence;

    @Column(name = "jobnumber")
    private long jobNumber;

    // Each large text column has its own lazy group, so reading content does not also load
    // contract, and reading contract does not load content.
    @Column(columnDefinition = "clob")
    @Basic(fetch = FetchType.LAZY)
    @LazyGroup("Content.content")
    private String content;

    // Held in memory only: it is neither persisted nor written to JSON.
    @Transient
    @JsonIgnore
    private String contentBase64;

    private int checksum;

    // New instances start uncompressed unless a value is set.
    @Enumerated(EnumType.STRING)
    private CompressionType compressionType = CompressionType.NONE;

    @Column(columnDefinition = "clob")
    @Basic(fetch = FetchType.LAZY)
    @LazyGroup("Content.contract")
    private String contract;

    private long messageSequence;
    private String messageGroupId;
    private long dataLength;
    private boolean sendNew;

    // The column name is quoted because index is a reserved word in SQL.
    @Column(name = "\"index\"")
    private int index;

    // Matches the second table index on state and process_update_time, which serves queries that
    // filter by state together with this time.
    @Column(name = "process_update_time")
    private Date processUpdateTime;

    private Date statusUpdateTime;

    private Date sendTime;

    // Both relations are non-optional, so a row cannot be saved without an end device and a
    // station.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "enddevice_id")
    @LazyGroup("Content.endDevice")
    private EndDevice endDevice;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "station_id")
    @LazyGroup("Content.station")
    private Station station;

    // This also overwrites index with the type's default, so a custom index must be set after the
    // type. For example, setType(SEGMENT) leaves index at 1. A null type throws a
    // NullPointerException.
    public void setType(ContentType type) {
        this.type = type;
        this.index = type.getDefaultIndex();
    }

    @Override
    public String toString() {
        // Uses only id, code and type, so none of the lazy fields or relations are touched.
        return "[id=" + getId() + ", code=" + getCode() + ", type=" + type + "]";
    }

    // Takes the code from the device, so a null device throws a NullPointerException.
    public static String toCode(EndDevice endDevice, int index) {
        return toCode(endDevice.getCode(), index);
    }

    // Joins the device code and the index with a dash, so "D7" and 3 give "D7-3". A null code is
    // printed as the text null.
    public static String toCode(String endDeviceCode, int index) {
        return endDeviceCode + "-" + index;
    }

    // Each constant pairs a content map number with the index that setType assigns. DEFAULT and
    // IMAGE share both values.
    public enum ContentType {
        DEFAULT(0, 1),
        IMAGE(0, 1),
        SEGMENT(1, 1),
        MULTI_SEGMENT(2, 1),
        SCHEDULE(3, 0),
        NFC(4, 0x61),
        REPEATABLE_SCHEDULE(10, 0x58),
        ;

        private final int contentMap;
        private final int defaultIndex;

        ContentType(int contentMap, int defaultIndex) {
            this.contentMap = contentMap;
            this.defaultIndex = defaultIndex;
        }

        public int getContentMap() {
            return contentMap;
        }

        public int getDefaultIndex() {
            return defaultIndex;
        }
    }

    public enum ContentState implements State {
        STALE, SUCCESS, PROCESSING, TIMEOUT,
    }

    // The numeric value is separate from the ordinal, and the field is stored by name rather than
    // by this number.
    public enum CompressionType {
        NONE(0),
        LZSS(1),
        DEFLATE(2),
        ;

        private final int value;

        CompressionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
