/*
 * Generic Spring Data base for queue message entities with Long ids. @NoRepositoryBean stops
 * Spring from creating a bean for this interface itself. The derived query streams distinct server
 * ids outside the given set.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.service.repository.projection.ServerId;

import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface AimsCoreQueueMessageRepository<T extends AimsCoreQueueMessage> extends JpaRepository<T, Long> {

    Stream<ServerId> findDistinctServerIdByServerIdNotIn(Iterable<Long> serverIds);
}
