/*
 * View exposing only a server id as a primitive long.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ServerId {

	long getServerId();

}
