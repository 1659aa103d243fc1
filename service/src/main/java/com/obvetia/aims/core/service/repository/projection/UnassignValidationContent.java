/*
 * Exposes id, code, an int index and the Content entity's type.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface UnassignValidationContent extends Id {

	String getCode();

	int getIndex();

	com.obvetia.aims.core.entity.Content.ContentType getType();

}
