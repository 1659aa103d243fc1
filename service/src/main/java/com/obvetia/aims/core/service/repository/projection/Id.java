/*
 * Primitive long id, extended by many views here and returned by ServerRepository.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface Id {

	long getId();

}
