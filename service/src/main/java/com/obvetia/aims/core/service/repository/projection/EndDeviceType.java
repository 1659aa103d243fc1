/*
 * View exposing only an end device's type, extended by AliveCheckEndDevice and WhiteListEndDevice.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.EndDevice;

public interface EndDeviceType {

	EndDevice.EndDeviceType getType();

}
