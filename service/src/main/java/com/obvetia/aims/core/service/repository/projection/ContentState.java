/*
 * Returns the entity's ContentState, fully qualified to avoid clashing with this package's
 * Content.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ContentState {

	com.obvetia.aims.core.entity.Content.ContentState getState();

}
