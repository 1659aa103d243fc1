/*
 * Exposes only the message type enum from AimsCoreMessage; used by ResolveContent.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;

public interface MessageType {

	AimsCoreMessage.MessageType getMessageType();

}
