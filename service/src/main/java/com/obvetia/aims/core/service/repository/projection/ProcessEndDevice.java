/*
 * The access point id is a boxed Long, so it can be null, unlike the primitive ids here.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ProcessEndDevice extends Id, StationId {

	String getMacAddress();

	Long getAccessPointId();

}
