/*
 * View exposing only an end device's state from the EndDevice enum.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.EndDevice;

public interface EndDeviceState {

	EndDevice.EndDeviceState getState();

}
