/*
 * Holds one row of a raw query result for an end device, copied into typed fields once at
 * construction and read-only afterwards.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.EndDevice;

public class TimeoutEndDevice {

	private long id;
	private String code;
	private String macAddress;
	private EndDevice.EndDeviceState state;
	private long stationId;
	private boolean stationWhiteListEnabled;
	private long version;

	/**
	 * Expects an Object[] ordered as id, code, MAC, state name, station id, white list flag,
	 * version; a null or wrongly boxed value in a primitive slot fails its cast.
	 */
	public TimeoutEndDevice(Object row) {
		Object[] resultSet = (Object[]) row;
		this.id = (long) resultSet[0];
		this.code = (String) resultSet[1];
		this.macAddress = (String) resultSet[2];
		// valueOf throws if the stored name matches no EndDeviceState constant.
		this.state = EndDevice.EndDeviceState.valueOf((String) resultSet[3]);
		this.stationId = (long) resultSet[4];
		this.stationWhiteListEnabled = (boolean) resultSet[5];
		this.version = (long) resultSet[6];
	}

	public long getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public EndDevice.EndDeviceState getState() {
		return state;
	}

	public long getStationId() {
		return stationId;
	}

	public boolean isStationWhiteListEnabled() {
		return stationWhiteListEnabled;
	}

	public long getVersion() {
		return version;
	}

}
