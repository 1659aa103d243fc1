/*
 * REST representation of a station, including its white list switch and update time and how many
 * access points it has.
 */
package com.obvetia.aims.core.web.model;

import java.util.Date;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.hateoas.server.core.Relation;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Relation(collectionRelation = "resources")
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
public final class StationModel extends AimsCoreModel {

    String name;
    String company;
    String description;
    String zoneId;
    String ipNtpServer;
    int divisionCode;
    String country;
    String region;
    String city;
    int accessPointsCount;
    boolean lbsEnabled;
    boolean whiteListEnabled;
    Date whiteListUpdateTime;
    String stationConfig;
}
