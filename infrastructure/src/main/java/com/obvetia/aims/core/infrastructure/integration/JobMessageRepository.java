/*
 * Spring Data repository for job_message, not exported over REST. The three native updates return
 * messages to the unassigned pool by setting server_id and load_sequence to 0 and refreshing
 * update_time, selected by id, load sequence or server. They and the two JPQL deletes return
 * affected row counts, which JobMessageQueue logs only when positive.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.property.BatchProperties;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)
public interface JobMessageRepository extends AimsCoreQueueMessageRepository<JobMessage> {

	@Modifying
	@Query(
		value = "UPDATE job_message SET server_id=0, load_sequence=0, update_time=CURRENT_TIMESTAMP WHERE id=?1",
		nativeQuery = true
	)
	int recoverMessagesById(long id);

	@Modifying
	@Query(
		value = "UPDATE job_message SET server_id=0, load_sequence=0, update_time=CURRENT_TIMESTAMP WHERE load_sequence=?1",
		nativeQuery = true
	)
	int recoverMessagesByLoadSequence(long loadSequence);

	@Modifying
	@Query(
		value = "UPDATE job_message SET server_id=0, load_sequence=0, update_time=CURRENT_TIMESTAMP WHERE server_id=?1",
		nativeQuery = true
	)
	int recoverMessagesByServerId(long serverId);

	@Modifying
	@Query("DELETE FROM JobMessage jobMessage WHERE jobMessage.id=?1")
	int deleteById(long id);

	@Modifying
	@Query("DELETE FROM JobMessage jobMessage WHERE jobMessage.loadSequence=?1")
	int deleteByLoadSequence(long loadSequence);

	/**
	 * Derived query; JobMessageQueue calls it with load sequence 0 to detect an unassigned message
	 * with the same text.
	 */
	boolean existsByJobNameAndLoadSequenceAndMessage(BatchProperties.JobName jobName, long loadSequence, String message);

}
