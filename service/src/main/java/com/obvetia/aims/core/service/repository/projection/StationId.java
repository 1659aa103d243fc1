/*
 * Primitive station id, mixed into several end device and access point views.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface StationId {

	long getStationId();

}
