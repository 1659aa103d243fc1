/*
 * Adds a primitive long message sequence to the end device state view.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface FilterEndDevice extends EndDeviceState {

	long getMessageSequence();

}
