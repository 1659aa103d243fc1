/*
 * Adds IP and MAC addresses to the init flag and station id.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface StatusUpdateAccessPoint extends Init, StationId {

	String getIpAddress();

	String getMacAddress();

}
