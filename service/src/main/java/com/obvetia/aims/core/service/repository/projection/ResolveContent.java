/*
 * Combines id, content state and message type with the Content entity's type.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ResolveContent extends Id, ContentState, MessageType {

	com.obvetia.aims.core.entity.Content.ContentType getType();

}
