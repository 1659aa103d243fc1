/*
 * Data access for the generation content message table, built from native and JPQL bulk
 * statements, a registration procedure and derived queries. Recovery and deletion in
 * GenerationContentMessageQueue rest on these calls, and each bulk statement returns its row
 * count. The methods that return a Stream must be closed by the caller.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.service.repository.projection.ContentId;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.query.Procedure;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for {@link GenerationContentMessage} entity base persistence.
 *
 * @see GenerationContentMessage
 */
@RepositoryRestResource(exported = false)
public interface GenerationContentMessageRepository extends AimsCoreQueueMessageRepository<GenerationContentMessage> {

    /**
     * The query returns the text 'TRUE' or 'FALSE', which is converted to the boolean return
     * value.
     */
    @Query(value = "SELECT CASE WHEN EXISTS(SELECT * FROM generation_content_message WHERE accesspoint_id=?1 AND transmission_sequence=?2) THEN 'TRUE' ELSE 'FALSE' END", nativeQuery = true)
    boolean existsByAccessPointIdAndTransmissionSequence(long accessPointId, long transmissionSequence);

    /**
     * Runs in its own transaction. It fails with a constraint violation when an identical row
     * already exists under server 0 and sequence 0, and GenerationContentMessageQueue catches that
     * to fall back to per-row recovery.
     */
    @Modifying
    @Query(value = "UPDATE generation_content_message SET server_id=0, transmission_sequence=0, update_time=CURRENT_TIMESTAMP WHERE server_id=?1", nativeQuery = true)
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    int recoverMessagesByServerId(long serverId);

    /**
     * A JPQL bulk delete that returns the row count and does not load the entity first.
     */
    @Modifying
    @Query("DELETE FROM GenerationContentMessage generationContentMessage WHERE generationContentMessage.id=?1")
    int deleteById(long id);

    @Modifying
    @Query("DELETE FROM GenerationContentMessage generationContentMessage WHERE generationContentMessage.accessPointId=?1")
    int deleteByAccessPointId(long accessPointId);

    @Modifying
    @Query("DELETE FROM GenerationContentMessage generationContentMessage WHERE generationContentMessage.endDeviceId=?1")
    int deleteByEndDeviceId(long endDeviceId);

    @Modifying
    @Query("DELETE FROM GenerationContentMessage generationContentMessage WHERE generationContentMessage.transmissionSequence=?1")
    int deleteByTransmissionSequence(long transmissionSequence);

    /**
     * Calls the database procedure that inserts the message and returns its affected_row_count
     * output parameter.
     */
    @Procedure(
            procedureName = "register_generation_content_message",
            outputParameterName = "affected_row_count"
    )
    int registerMessage(@Param("register_content_id") long contentId, @Param("register_accesspoint_id") long accessPointId);

    /**
     * Streams distinct content ids for one transmission sequence across all access points.
     */
    Stream<ContentId> findDistinctContentIdByTransmissionSequence(long transmissionSequence);

    /**
     * Streams the rows of a server in the recovery projection that recoverMessages(long) groups by
     * access point and content.
     */
    Stream<RecoverGenerationContentMessage> findRecoverGenerationContentMessageByServerId(long serverId);

    /**
     * Returns the content id of the first message found for the access point, if any.
     */
    Optional<ContentId> findFirstContentIdByAccessPointId(long accessPointId);

    <S> Collection<S> findAllBy(Class<S> classType);
}
