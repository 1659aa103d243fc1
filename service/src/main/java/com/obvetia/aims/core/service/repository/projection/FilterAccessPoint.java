/*
 * Id plus IP and MAC addresses; base of the disconnected and unregister views.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface FilterAccessPoint extends Id {

	String getIpAddress();

	String getMacAddress();

}
