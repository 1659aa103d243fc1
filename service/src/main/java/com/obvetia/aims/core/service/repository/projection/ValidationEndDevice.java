/*
 * Declares nothing itself; merges id, end device state and station id.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ValidationEndDevice extends Id, EndDeviceState, StationId {

}
