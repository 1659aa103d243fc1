/*
 * Exposes an access point's code and IP address; extended by LinkAccessPoint.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface PeerAccessPoint {

	String getCode();

	String getIpAddress();

}
