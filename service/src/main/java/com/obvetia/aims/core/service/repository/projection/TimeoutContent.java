/*
 * Pairs an id with an end device id, both primitive longs.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface TimeoutContent extends Id {

	long getEndDeviceId();

}
