/*
 * Adds a code and a MAC address to an end device's type.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface WhiteListEndDevice extends EndDeviceType {

	String getCode();

	String getMacAddress();

}
