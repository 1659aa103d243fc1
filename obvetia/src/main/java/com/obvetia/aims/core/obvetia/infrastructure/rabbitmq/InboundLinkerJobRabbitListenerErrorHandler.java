/*
 * Inherits all behaviour from the shared listener error handler, adding no members.
 */
package com.obvetia.aims.core.obvetia.infrastructure.rabbitmq;

import com.obvetia.aims.core.infrastructure.rabbitmq.AimsCoreRabbitListenerErrorHandler;

public class InboundLinkerJobRabbitListenerErrorHandler extends AimsCoreRabbitListenerErrorHandler {

}
