/*
 * Exposes a boolean isInit flag, shared by several access point views.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface Init {

	boolean isInit();

}
