/*
 * Exposes a primitive long version; mixed into the activation and launched views.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface Version {

	long getVersion();

}
