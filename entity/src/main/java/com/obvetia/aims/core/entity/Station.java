/*
 * Maps a station, which groups access points and keeps a white list of labels in the
 * station_white_list collection table, keyed by code. The named queries read the white-list MACs
 * of a station, optionally only entries updated after a given time, and fetch one entry by its
 * code. update copies the editable fields from another instance. It sets initAccessPoints when the
 * config, zone or NTP server changes. The state, white-list fetch type and initAccessPoints fields
 * are transient and are never stored.
 */
package com.obvetia.aims.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obvetia.aims.core.entity.embeddable.AcsRequestList;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.FetchType;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@NamedQueries({
        // ?1 is the station id; in the second query, ?2 is the time that entries must be updated
        // after.
        @NamedQuery(name = "Station.findWhiteListMacsById",
                query = "SELECT w.mac FROM Station s JOIN s.whiteList w WHERE s.id=?1"),
        @NamedQuery(name = "Station.findWhiteListMacsByIdAndWhiteListUpdateTimeAfter",
                query = "SELECT w.mac FROM Station s JOIN s.whiteList w WHERE s.id=?1 AND w.updateTime > ?2"),
        @NamedQuery(name = "Station.findWhiteListByIdAndWhiteListCode",
                query = "SELECT w FROM Station s JOIN s.whiteList w WHERE s.id=?1 AND w.code=?2")
})
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Data
public class Station extends AimsCoreEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String company;
    private String country;
    private String region;
    private String city;
    private int divisionCode;
    private String zoneId;
    private String ipNtpServer;
    private boolean lbsEnabled;

    // update compares this as text, so even a change in whitespace alone counts as a config
    // change.
    private String stationConfig = "{}";

    private boolean whiteListEnabled;
    private Date whiteListUpdateTime;

    @ElementCollection
    @CollectionTable(name = "station_white_list", joinColumns = @JoinColumn(name = "station_id"))
    @MapKeyColumn(name = "code", insertable = false, updatable = false)
    private Map<String, StationWhiteListElement> whiteList = new HashMap<>();

    // Not stored, so a station loaded from the database starts at NONE.
    @Transient
    private WhiteListFetchType whiteListFetchType = WhiteListFetchType.NONE;

    private AcsRequestList acsRequestList = new AcsRequestList(new ArrayList<>());

    private OffsetDateTime accessPointsUpdateTime = OffsetDateTime.now();

    @Transient
    private boolean initAccessPoints;

    @Transient
    private StationState state;

    // Eager, so loading a station loads all of its access points. AccessPoint.station owns the
    // station_id column.
    @OneToMany(mappedBy = "station", fetch = FetchType.EAGER)
    @JsonIgnore
    private List<AccessPoint> accessPoints = new ArrayList<>();

    // Unlike AccessPoint.update, this copies nulls as well, and it leaves id, code and the white
    // list alone.
    public void update(Station station) {
        name = station.name;
        description = station.description;
        company = station.company;
        country = station.country;
        region = station.region;
        city = station.city;
        divisionCode = station.divisionCode;
        lbsEnabled = station.lbsEnabled;
        // Must run before the three assignments below, because it compares the old values with the
        // new ones. For example, zoneId changing from null to a value sets the flag. A call with
        // nothing changed resets an earlier true to false.
        initAccessPoints = !Objects.equals(stationConfig, station.stationConfig) || !Objects.equals(zoneId, station.zoneId)
                || !Objects.equals(ipNtpServer, station.ipNtpServer);
        zoneId = station.zoneId;
        ipNtpServer = station.ipNtpServer;
        stationConfig = station.stationConfig;
    }

    @Override
    public String toString() {
        return "[id=" + getId() + ", code=" + getCode() + ", name=" + name + "]";
    }

    public enum StationState implements State {
    }

    public enum WhiteListFetchType {
        NONE, NOT_READY, FULL, ADD, DELETE,
    }

    public enum AcsState {
        NONE(0),
        REQUESTING(1),
        ACTIVATED(2),
        ;

        private final int value;

        AcsState(int value) {
            this.value = value;
        }

        /**
         * Any unknown value falls back to NONE, so parseInt(3) gives NONE.
         */
        public static AcsState parseInt(int value) {
            return Arrays.stream(values()).filter(state -> state.value == value).findAny().orElse(NONE);
        }

        public int getValue() {
            return value;
        }
    }
}
