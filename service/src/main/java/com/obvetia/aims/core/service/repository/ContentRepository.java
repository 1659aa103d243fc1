/*
 * Spring Data repository for content rows, not exported over REST. Most writes are targeted
 * updates of state, job number, send flags and timestamps by id. Some of them check and bump a
 * version column so that a concurrent change makes them affect 0 rows. Finders return projections
 * for generating, resolving and timing out content.
 */
package com.obvetia.aims.core.service.repository;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.Content.ContentState;
import com.obvetia.aims.core.entity.Content.ContentType;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage.MessageType;
import com.obvetia.aims.core.service.repository.projection.GenerateContent;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.ResolveContent;
import com.obvetia.aims.core.service.repository.projection.TimeoutContent;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)

public interface ContentRepository<T extends Content> extends AimsCoreRepository<T> {
	@Modifying
	@Query(value = "UPDATE content SET send_new=?2, version=version + 1 WHERE id=?1 AND version=?3", nativeQuery = true)
	int updateSendNewById(long id, boolean sendNew, long version);

	@Modifying
	@Query("UPDATE Content content SET content.jobNumber=?2 WHERE content.id=?1")
	int updateJobNumberById(long id, long jobNumber);

	/**
	 * send_time is set from the database clock, not from a value passed in.
	 */
	@Modifying
	@Query(value = "UPDATE content SET jobnumber=?2, transmission_sequence=?3, send_time=CURRENT_TIMESTAMP WHERE id=?1", nativeQuery = true)
	int updateJobNumberAndTransmissionSequenceAndSendTimeById(long id, long jobNumber, long transmissionSequence);

	@Modifying
	@Query(value = "UPDATE content SET state=:#{#state.name()}, status_update_time=:statusUpdateTime WHERE id=:id", nativeQuery = true)
	int updateStateAndStatusUpdateTimeById(@Param("id") long id, @Param("state") ContentState state, @Param("statusUpdateTime") Date statusUpdateTime);

	@Modifying
	@Query("UPDATE Content content SET content.state=?2, content.statusUpdateTime=?3, content.sendNew=?4, content.version=content.version + 1 WHERE content.id=?1 AND content.version=?5")
	int updateStateAndStatusUpdateTimeAndSendNewById(long id, ContentState state, Date statusUpdateTime, boolean sendNew, long version);

	@Modifying
	@Query(value = "UPDATE content SET state=?5, status_update_time=?6 WHERE id IN ?1 AND state=?2 AND message_type=?3 AND process_update_time < ?4", nativeQuery = true)
	int updateStateAndStatusUpdateTimeByIdInAndStateAndMessageTypeAndProcessUpdateTimeBefore(Iterable<Long> ids, String currentState, String messageType,
			Date processUpdateTimeBefore, String newState, Date statusUpdateTime);

	@Modifying
	@Query(value = "UPDATE content SET state=:#{#state.name()}, message_type=:#{#messageType.name()}, jobnumber=:jobNumber, status_update_time=:statusUpdateTime WHERE id=:id", nativeQuery = true)
	int updateStateAndMessageTypeAndJobNumberAndStatusUpdateTimeById(@Param("id") long id, @Param("state") ContentState state, @Param("messageType") MessageType messageType,
			@Param("jobNumber") long jobNumber, @Param("statusUpdateTime") Date statusUpdateTime);

	/**
	 * Returns twice the contract length; for example, a 10-character contract gives 20. A missing
	 * id yields null, hence the Integer return type.
	 */
	@Query("SELECT LENGTH(content.contract) * 2 FROM Content content WHERE content.id=?1")
	Integer findContractSizeById(long id);

	@Modifying
	@Query(value = "DELETE FROM content WHERE enddevice_id=?1", nativeQuery = true)
	int deleteByEndDeviceId(long endDeviceId);

	int deleteByIdNotAndEndDeviceId(long exceptId, long endDeviceId);

	int countIdByEndDeviceIdAndJobNumber(long endDeviceId, long jobNumber);

	Id findIdByEndDeviceIdAndJobNumber(long endDeviceId, long jobNumber);

	GenerateContent findGenerateContentById(long id);

	ResolveContent findResolveContentByEndDeviceIdAndJobNumber(long endDeviceId, long jobNumber);

	Collection<Id> findIdByTypeInAndEndDeviceReactiveAndEndDeviceAccessPointId(Collection<ContentType> types, boolean reactive, long accessPointId);

	<S> Stream<S> findByEndDeviceId(long endDeviceId, Class<S> type);

	Page<T> findByEndDeviceId(long endDeviceId, Pageable pageable);

	/**
	 * The Pageable caps how many timed-out rows the stream yields; the stream must be consumed
	 * within a transaction and closed.
	 */
	Stream<TimeoutContent> findTimeoutContentByStateAndProcessUpdateTimeBefore(ContentState state, Date beforeTime, Pageable pageable);
}
