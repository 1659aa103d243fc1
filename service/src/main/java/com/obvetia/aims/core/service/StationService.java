/*
 * Declares station operations. These cover registration and updates, the station's white list of
 * MAC entries (add, delete, existence check and fetch by code or update time) and paged lookup by
 * country, region and city. It also tracks the time at which the station's access points last
 * changed.
 */
package com.obvetia.aims.core.service;

import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface StationService extends AimsCoreService<Station> {

    /**
     * Takes both the stored station and an updateStation, so one white-list entry can be applied
     * while comparing the two.
     */
    void addWhiteList(Map.Entry<String, StationWhiteListElement> entry, Station station, Station updateStation, Date addTime);

    void deleteWhiteList(Map.Entry<String, StationWhiteListElement> entry, Station station, Station updateStation);

    void unregister(long id);

    void registerWhiteListById(long id, StationWhiteListElement stationWhiteListElement);

    boolean existsWhiteListByIdAndWhiteListCode(long id, String whiteListCode);

    /**
     * The access point implementation calls this when an access point reports a different IP
     * address. That moves the station's access points update time forward.
     */
    int adjustLatestAccessPointsUpdateTime(long id);

    int removeWhiteListByIdAndWhiteListCode(long id, String whiteListCode);

    OffsetDateTime getAccessPointsUpdateTimeById(long id);

    Station register(Station station);

    Station update(Station station);

    Collection<String> getWhiteListMacsById(long id);

    Collection<String> getWhiteListMacsByIdAndWhiteListUpdateTimeAfter(long id, Date lastUpdateTime);

    Collection<StationWhiteListElement> getWhiteListByIdAndWhiteListCode(long id, String whiteListCode);

    Page<Station> getByCountryAndRegionAndCity(Optional<String> country, Optional<String> region, Optional<String> city, Pageable pageable);

}
