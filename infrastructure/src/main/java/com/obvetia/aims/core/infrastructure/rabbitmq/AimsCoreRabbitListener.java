/*
 * Contract for typed message consumers, where each call receives one converted payload.
 */
package com.obvetia.aims.core.infrastructure.rabbitmq;

import java.io.IOException;

public interface AimsCoreRabbitListener<T> {
    void processMessage(T message) throws IOException;
}
