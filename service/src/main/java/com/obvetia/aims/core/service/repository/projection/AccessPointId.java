/*
 * Getter-only view exposing just an access point id as a primitive long.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface AccessPointId {

	long getAccessPointId();

}
