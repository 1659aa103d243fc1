/*
 * Adds the white list fetch type, the station white list flag and the station white list update
 * time to the id, station id and init flag.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.Station;

import java.util.Date;

public interface WhiteListAccessPoint extends Id, StationId, Init {

	Station.WhiteListFetchType getWhiteListFetchType();

	boolean isStationWhiteListEnabled();

	Date getStationWhiteListUpdateTime();

}
