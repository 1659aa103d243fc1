/*
 * Adds a MAC address and an int short address to an end device's type.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface AliveCheckEndDevice extends EndDeviceType {

	String getMacAddress();

	int getShortAddress();

}
