/*
 * Exposes an end device's id and code, nothing more.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface PickingStatusEndDevice extends Id {

	String getCode();

}
