/*
 * Keeps one server row per IP address and hands out job numbers, transmission sequence numbers and
 * handoff sequence numbers from three database-backed incrementers. afterPropertiesSet builds the
 * incrementers from the injected DataSource, so the assign methods depend on it having run. Each
 * assign call takes its value in a new transaction, apart from the caller's transaction.
 */
package com.obvetia.aims.core.service.impl;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.service.repository.ServerRepository;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.support.SequenceIncrementerSelector;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("serverService")
@Transactional
public class ServerServiceImpl extends AimsCoreServiceImpl<Server> implements ServerService {

	private static final Logger log = LoggerFactory.getLogger(ServerServiceImpl.class);

	@Autowired
	private ServerRepository repository;

	@Autowired
	private DataSource dataSource;
	/**
	 * These three are null until afterPropertiesSet sets them.
	 */
	private DataFieldMaxValueIncrementer jobNumberIncrementer;
	private DataFieldMaxValueIncrementer transmissionSequenceIncrementer;
	private DataFieldMaxValueIncrementer handoffSequenceIncrementer;

	@Override
	public void shutdown(long id) {
		// The server row is looked up by id and then deleted, which is how this instance is taken
		// off the server list.
		Server server = getById(id);
		log.info("Shutting down AimsCoreApplication: Server={}", server);
		remove(server);
	}

	@Override
	public int setLastConnectionDateById(long id) {
		// Stamps the JVM's current time; servers whose stamp falls before a cutoff are later found
		// by getDisconnectedServersByLastConnectionDateBefore.
		return this.repository.updateLastConnectionDateById(id, new Date());
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long assignJobNumber() {
		return this.jobNumberIncrementer.nextLongValue();
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long assignTransmissionSequence() {
		return this.transmissionSequenceIncrementer.nextLongValue();
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long assignHandoffSequence() {
		return this.handoffSequenceIncrementer.nextLongValue();
	}

	@Override
	public Server getByIpAddress(String ipAddress) {
		return this.repository.findByIpAddress(ipAddress);
	}

	@Override
	public Collection<Id> getDisconnectedServersByLastConnectionDateBefore(Date lastConnectionDate) {
		return this.repository.findIdByLastConnectionDateBefore(lastConnectionDate);
	}

	@Override
	public Server save(Server server) {
		Server foundServer = getByIpAddress(server.getIpAddress());
		if (foundServer != null) {
			server.setId(foundServer.getId());
			foundServer.setCode(server.getCode());
			foundServer.setIpAddress(server.getIpAddress());
			foundServer.setPort(server.getPort());
			foundServer.setType(server.getType());
			foundServer.setCoreVersion(server.getCoreVersion());
			foundServer.setCoreRevision(server.getCoreRevision());
			foundServer.setLbIpAddress(server.getLbIpAddress());
			foundServer.setLbPort(server.getLbPort());
			return super.save(foundServer);
		}
		server.setId(0); // not found: inserted anew, even when it had a row that is gone
		return super.save(server);
	}

	@PostConstruct
	public void afterPropertiesSet() {
		// SequenceIncrementerSelector picks an incrementer for each named sequence that suits the
		// given DataSource.
		this.jobNumberIncrementer = SequenceIncrementerSelector.select(this.dataSource, "server_jobnumber");
		this.transmissionSequenceIncrementer = SequenceIncrementerSelector.select(this.dataSource,
				"server_transmission_sequence");
		this.handoffSequenceIncrementer = SequenceIncrementerSelector.select(this.dataSource,
				"server_handoff_sequence");
	}

}
