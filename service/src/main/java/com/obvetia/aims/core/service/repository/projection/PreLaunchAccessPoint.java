package com.obvetia.aims.core.service.repository.projection;

/**
 * Read-only pair of an access point id and its station id.
 */
public class PreLaunchAccessPoint {

	private final long id;
	private final long stationId;

	// Built by the JPQL constructor expression (a.id, a.station.id)
	public PreLaunchAccessPoint(long id, long stationId) {
		this.id = id;
		this.stationId = stationId;
	}

	public long getId() {
		return id;
	}

	public long getStationId() {
		return stationId;
	}

}
