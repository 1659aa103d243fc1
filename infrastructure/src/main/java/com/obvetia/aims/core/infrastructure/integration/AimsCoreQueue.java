/*
 * Abstract base for queues of messages of type T. A subclass registers single messages and
 * recovers queued messages, either for all servers or for one server id. It works with the
 * injected server service, the Server bean for this running instance and a container-managed JPA
 * entity manager.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.service.ServerService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AimsCoreQueue<T> {

    @Autowired
    protected ServerService serverService;
    @Autowired
    protected Server aimsCoreServer;

    @PersistenceContext
    protected EntityManager entityManager;


    public abstract void registerMessage(T message);

    public abstract void recoverMessages();

    public abstract void recoverMessages(long serverId);
}
