/*
 * Runs a database-backed queue of batch job messages. Producers register messages, optionally
 * skipping payloads already waiting unassigned. A run takes a load sequence from a database
 * sequence, and loadMessages calls the stored procedure to claim up to a per-job limit, streaming
 * the result into the endpoint chain. Afterwards the messages are removed or recovered (returned
 * to server 0 and load sequence 0), either per job execution or for servers no longer registered.
 * Calls that need their own transaction or retry go through the self-injected proxy queue, and
 * assignLoadSequence depends on afterPropertiesSet having set the incrementer.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.batch.BatchJobLauncher;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.ServerId;
import com.obvetia.aims.core.service.support.SequenceIncrementerSelector;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.StoredProcedureQuery;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.JobExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@Slf4j
public class JobMessageQueue extends AimsCoreQueue<JobMessage> {

	private static final String SEQUENCE_LOAD_SEQUENCE = "job_message_load_sequence";

	@Autowired
	private JobMessageRepository repository;
	// Self reference so that calls go through the transactional proxy
	@Autowired
	private JobMessageQueue queue;

	@Autowired
	private BatchProperties batchProperties;

	@Autowired
	private AimsCoreObjectMapper objectMapper;

	@Autowired
	private DataSource dataSource;

	/**
	 * Null until afterPropertiesSet runs.
	 */
	private DataFieldMaxValueIncrementer loadSequenceIncrementer;

	@Override
	public void registerMessage(JobMessage message) {
		// Saves within the caller's transaction; the three-argument overload reaches this after
		// its own filtering.
		repository.save(message);
	}

	public void registerMessage(BatchProperties.JobName jobName, Object message) {
		// Calls through the proxy so that REQUIRES_NEW and the retry interceptor apply; a direct
		// this-call would bypass both.
		queue.registerMessage(jobName, message, false);
	}
	/**
	 * A null message is ignored. With filterDuplicate, a payload is skipped when equal text
	 * already exists for this job at load sequence 0. Strings are stored as-is and other objects
	 * are written as JSON. Each message commits in its own transaction.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public void registerMessage(BatchProperties.JobName jobName, Object message, boolean filterDuplicate) {
		Optional.ofNullable(message)
			// Filter duplicated message
			.filter(filterMessage -> !filterDuplicate || !existsByJobNameAndLoadSequenceAndMessage(jobName, 0, filterMessage))
			// Convert to JobMessage
			.map(mapMessage -> new JobMessage(jobName, (mapMessage instanceof String)? (String) mapMessage : objectMapper.writeValueAsString(mapMessage)))
			// Register
			.ifPresent(this::registerMessage);
	}

	public void registerMessages(BatchProperties.JobName jobName, Iterable<?> messages) {
		registerMessages(jobName, messages, false);
	}
	/**
	 * Each element goes through the proxy, so every message commits separately. If one throws, the
	 * loop stops but the earlier ones stay saved.
	 */
	public void registerMessages(BatchProperties.JobName jobName, Iterable<?> messages, boolean filterDuplicate) {
		StreamSupport.stream(messages.spliterator(), false)
			// Register a message
			.forEach(message -> queue.registerMessage(jobName, message, filterDuplicate));
	}

	/**
	 * Converts the message exactly as registerMessage does, so the comparison is between the same
	 * stored text.
	 */
	public boolean existsByJobNameAndLoadSequenceAndMessage(BatchProperties.JobName jobName, long loadSequence, Object message) {
		return repository.existsByJobNameAndLoadSequenceAndMessage(
			jobName,
			loadSequence,
			(message instanceof String)? (String) message : objectMapper.writeValueAsString(message)
		);
	}

	/**
	 * The try-with-resources closes the stream when transformStream returns, so the chain must
	 * finish reading it inside this call and this new transaction.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public <R> R loadMessages(long loadSequence, MessageEndPointChain<R> messageEndPointChain) {
		BatchProperties.JobName jobName = ((BatchJobLauncher) messageEndPointChain.getJobLauncher()).getJobName();

		try (
			// Load a Stream of JobMessages with an assigned Load Sequence
			Stream<JobMessage> messageStream = loadMessageStream(jobName, loadSequence)
		) {
			return messageEndPointChain.transformStream(messageStream);
		}
	}

	@Override
	public void recoverMessages() {
		// Excludes every registered server id plus 0, the id of unassigned messages; any other
		// server_id left in the table belongs to a removed server. Each such server is recovered
		// through the proxy in its own transaction.
		try (
			// Excluded Server IDs
			Stream<Long> excludedServerIdStream = Stream.concat(
				// All Server IDs
				serverService.getAllBy(Id.class).map(Id::getId),
				// ServerID=0 has JobMessage to be processed
				Stream.of(0L)
			);
			// Server IDs where JobMessage exists
			Stream<ServerId> recoverServerIdStream = repository.findDistinctServerIdByServerIdNotIn(excludedServerIdStream.toList());
		) {
			recoverServerIdStream.map(ServerId::getServerId).forEach(queue::recoverMessages);
		}
	}
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void recoverMessages(long serverId) {
		// OptionalLong.of always holds a value; the filter only keeps a log line from being
		// written when no rows changed.
		OptionalLong.of(repository.recoverMessagesByServerId(serverId)).stream()
			.filter(count -> 0 < count).forEach(count -> {
				log.info("{} JobMessage(s) recovered from removed Server(id={})", count, serverId);
			});
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void recoverMessages(JobExecution jobExecution) {
		// Upper-cased to match the JobName constant names; valueOf throws for a name with no
		// constant.
		String jobName = jobExecution.getJobInstance().getJobName().toUpperCase();
		long loadSequence = jobExecution.getJobParameters().getLong(MessageEndPointChain.LOAD_SEQUENCE_KEY);

		// For PROCESSORJOB, only the single message named by the execution's id parameter is
		// reset. Every other job resets all messages carrying the run's load sequence.
		switch (BatchProperties.JobName.valueOf(jobName)) {
			case PROCESSORJOB ->
				OptionalLong.of(jobExecution.getJobParameters().getLong(MessageEndPointChain.ID_KEY)).ifPresent(id ->		// No use "loadSequence"
					OptionalLong.of(repository.recoverMessagesById(id)).stream().filter(count -> 0 < count).forEach(count ->
						log.info("Recover JobMessage=[id={}, jobName={}, loadSequence={}], Count={}", id, jobName, loadSequence, count)
					)
				);
			default ->
				OptionalLong.of(repository.recoverMessagesByLoadSequence(loadSequence)).stream().filter(count -> 0 < count).forEach(count ->
					log.info("Recover JobMessages=[jobName={}, loadSequence={}], Count={}", jobName, loadSequence, count)
				);
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public void removeMessage(long id) {
		repository.deleteById(id);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public void removeMessages(JobExecution jobExecution) {
		String jobName = jobExecution.getJobInstance().getJobName().toUpperCase();
		long loadSequence = jobExecution.getJobParameters().getLong(MessageEndPointChain.LOAD_SEQUENCE_KEY);

		// Same selection as recoverMessages(JobExecution), but the matching rows are deleted
		// instead of reset.
		switch (BatchProperties.JobName.valueOf(jobName)) {
			case PROCESSORJOB ->
				OptionalLong.of(jobExecution.getJobParameters().getLong(MessageEndPointChain.ID_KEY)).ifPresent(id ->		// No use "loadSequence"
					OptionalLong.of(repository.deleteById(id)).stream().filter(count -> 0 < count).forEach(count ->
						log.info("Remove JobMessage=[id={}, jobName={}, loadSequence={}], Count={}", id, jobName, loadSequence, count)
					)
				);
			default ->
				OptionalLong.of(repository.deleteByLoadSequence(loadSequence)).stream().filter(count -> 0 < count).forEach(count ->
					log.info("Remove JobMessages=[jobName={}, loadSequence={}], Count={}", jobName, loadSequence, count)
				);
		}
	}

	/**
	 * Each call draws the next value from the database sequence, giving every run its own load
	 * sequence.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long assignLoadSequence() {
		return loadSequenceIncrementer.nextLongValue();
	}

	private Stream<JobMessage> loadMessageStream(BatchProperties.JobName jobName, long loadSequence) {
		StoredProcedureQuery query = entityManager.createNamedStoredProcedureQuery("JobMessage.loadJobMessages");

		// Passes this server's id so the procedure can attach the claimed messages to this server.
		query.setParameter("server_id", aimsCoreServer.getId());
		query.setParameter("job_name", jobName.toString());
		query.setParameter("load_sequence", loadSequence);

		// The switch expression has no default, so a new JobName constant will not compile until
		// it gets a limit here.
		query.setParameter(
			"load_limit", switch (jobName) {
				case PROCESSORJOB -> batchProperties.getProcessorJob().getMaxMessagesPerPoll();
				case INBOUNDLINKERJOB -> batchProperties.getInboundLinkerJob().getMaxMessagesPerPoll();
				case OUTBOUNDLINKERJOB -> batchProperties.getOutboundLinkerJob().getMaxMessagesPerPoll();
			}
		);

		log.info("Load JobMessages=[name={}, loadSequence={}]", jobName, loadSequence);

		return query.getResultStream();
	}

	@PostConstruct
	public void afterPropertiesSet() {
		// Picks an incrementer for the configured DataSource over the job_message_load_sequence
		// sequence.
		loadSequenceIncrementer = SequenceIncrementerSelector.select(dataSource, SEQUENCE_LOAD_SEQUENCE);
	}

}
