/*
 * Repository for servers, hidden from Spring Data REST, that records connection times and finds
 * servers by IP address or by how long since they last connected.
 */
package com.obvetia.aims.core.service.repository;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.service.repository.projection.Id;

import java.util.Collection;
import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)
public interface ServerRepository extends AimsCoreRepository<Server> {

	@Modifying
	@Query("UPDATE Server s SET s.lastConnectionDate=?2 WHERE s.id=?1")
	int updateLastConnectionDateById(long id, Date lastConnectionDate);

	Server findByIpAddress(String ipAddress);

	/**
	 * Returns only the ids of servers whose last connection is strictly earlier than the cutoff.
	 */
	Collection<Id> findIdByLastConnectionDateBefore(Date lastConnectionDate);

}
