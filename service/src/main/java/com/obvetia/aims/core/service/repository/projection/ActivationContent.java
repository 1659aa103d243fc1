/*
 * Combines id, version and content state with the Content entity's type.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ActivationContent extends Id, Version, ContentState {

	com.obvetia.aims.core.entity.Content.ContentType getType();

}
