/*
 * Maps an access point to the accesspoint table as an abstract JPA entity with joined inheritance,
 * so each subclass keeps its own columns in a table joined on the id. It holds the point's network
 * address and scheme, its type and registration state, its firmware and API details, and launch
 * counters. Calling setCode also copies the code into macAddress. An access point belongs lazily
 * to one Station, and it lists the EndDevices whose accessPoint field points to it. Equality and
 * hash code come from the superclass alone, which compares only id.
 */
package com.obvetia.aims.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "accesspoint")
@Inheritance(strategy = InheritanceType.JOINED)
@DynamicUpdate
@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public abstract class AccessPoint extends AimsCoreEntity {
    private static final long serialVersionUID = 1L;

    /** The key that an access point accepts on every request until another is configured. */
    public static final String DEFAULT_ADMIN_KEY = "0123456789ABCDEF";

    private String name;
    private String macAddress;
    private String ipAddress;
    private int port;

    /**
     * Stored as the constant's name, so reordering constants is harmless but renaming one leaves
     * stored rows that no longer match.
     */
    @Enumerated(EnumType.STRING)
    private UriScheme uriScheme = UriScheme.HTTP;

    @Enumerated(EnumType.STRING)
    private AccessPointType type = AccessPointType.UNKNOWN;

    @Enumerated(EnumType.STRING)
    private AccessPointState state = AccessPointState.UNREGISTERED;

    /**
     * Left out of JSON both ways; it holds DEFAULT_ADMIN_KEY until something sets it.
     */
    @JsonIgnore
    private String adminKey = DEFAULT_ADMIN_KEY;

    private String firmwareVersion;
    private int apiVersion;
    private boolean init;
    private boolean priorityQueue;

    private int maxLaunch = 1;
    private int launched;
    private OffsetDateTime launchedTime = OffsetDateTime.now();

    private Date lastConnectionDate = new Date();

    @Enumerated(EnumType.STRING)
    private Station.WhiteListFetchType whiteListFetchType = Station.WhiteListFetchType.NONE;

    /**
     * Lazy, so the station is loaded only when read, and this needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "station_id")
    private Station station;

    /**
     * EndDevice.accessPoint owns the accesspoint_id column, so adding to this list alone stores
     * nothing. JsonIgnore also stops an end device's JSON, which includes its access point, from
     * looping back.
     */
    @OneToMany(mappedBy = "accessPoint")
    @JsonIgnore
    private List<EndDevice> endDevices = new ArrayList<>();

    /**
     * The code is the MAC address of the access point.
     */
    @Override
    public void setCode(String code) {
        // macAddress follows the code here, but setMacAddress alone leaves the code unchanged.
        super.setCode(code);
        this.macAddress = code;
    }

    /**
     * Copies only the name, and only when the incoming name is non-null: a null incoming name
     * keeps the current one, and every other field is left as it is.
     */
    public void update(AccessPoint accessPoint) {
        name = accessPoint.name == null ? name : accessPoint.name;
    }

    @Override
    public String toString() {
        // Lists only scalar fields, so printing never loads the lazy station or the endDevices
        // list.
        return "[id=" + getId() + ", code=" + getCode() + ", ipAddress=" + ipAddress + ", port=" + port + ", state=" + state + "]";
    }

    public enum AccessPointState implements State {
        UNREGISTERED,
        NOT_READY,
        CONNECTED,
        DISCONNECTED,
        ;

        public static final Set<AccessPointState> ONLINE = Collections.unmodifiableSet(EnumSet.of(CONNECTED));
    }

    public enum AccessPointType {
        /**
         * UNKNOWN is what parseInt returns for any unmatched gMode.
         */
        UNKNOWN(-1, "2", "0.0.0", "0.0.0"),
        SIMPLEX(0, "2", "1.0.0", "99.99.99"),
        DUPLEX(1, "2", "1.0.0", "99.99.99"),
        N_SYSTEM(2, "4", "1.0.0", "99.99.99"),
        ;

        private final int gMode;
        private final String uriVersion;
        private final String minVersion;
        private final String maxVersion;

        AccessPointType(int gMode, String uriVersion, String minVersion, String maxVersion) {
            this.gMode = gMode;
            this.uriVersion = uriVersion;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }

        /**
         * Searches linearly by gMode. Every gMode is distinct, so at most one constant matches:
         * parseInt(2) gives N_SYSTEM, and parseInt(5) gives UNKNOWN.
         */
        public static AccessPointType parseInt(int gMode) {
            return Arrays.stream(values()).filter(type -> type.gMode == gMode).findAny().orElse(UNKNOWN);
        }

        public int getGMode() {
            return gMode;
        }

        public String getUriVersion() {
            return uriVersion;
        }

        /**
         * @return a new array of the lowest and the highest supported firmware version
         */
        public String[] getVersionRange() {
            // The new array is ordered as {min, max}, which is the shape VersionUtils.isBetween
            // expects for versionRange.
            return new String[]{minVersion, maxVersion};
        }
    }

    public enum UriScheme {
        HTTP,
        HTTPS,
    }

    /**
     * A request that the server sends to an access point.
     */
    public interface LinkInfo {
        String getPath();

        int getPriority();

        /**
         * An enum that implements this and keeps its default toString reports its constant's name.
         */
        default String getMessageType() {
            return toString();
        }
    }
}
