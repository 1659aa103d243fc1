/*
 * Adds code, name and station id to the id, IP and MAC view.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface UnregisterAccessPoint extends FilterAccessPoint, StationId {

	String getCode();

	String getName();

}
