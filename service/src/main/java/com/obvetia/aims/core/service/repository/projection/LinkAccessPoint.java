/*
 * Adds type, admin key, URI scheme, int port and station code to the id, code and IP address.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.AccessPoint;

public interface LinkAccessPoint extends Id, PeerAccessPoint {

	AccessPoint.AccessPointType getType();

	String getAdminKey();

	AccessPoint.UriScheme getUriScheme();

	int getPort();

	String getStationCode();

}
