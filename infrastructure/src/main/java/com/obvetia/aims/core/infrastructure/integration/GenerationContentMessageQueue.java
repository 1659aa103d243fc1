/*
 * Spring component that manages the generation content message table. It registers messages
 * through a database procedure and loads batches for an access point and transmission sequence,
 * grouped by message type and end-device category. It also re-queues messages left under a
 * transmission sequence or under a server that no longer exists, and deletes messages by id,
 * sequence, access point or end device. Most write steps call back through the injected self proxy
 * so that each runs in its own REQUIRES_NEW transaction, with retry where it is declared. A
 * failure in one step therefore rolls back only that step, and steps already committed stay
 * committed.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.repository.projection.AccessPointId;
import com.obvetia.aims.core.service.repository.projection.ContentId;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.ServerId;

import jakarta.persistence.StoredProcedureQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@Transactional
public class GenerationContentMessageQueue extends AimsCoreQueue<GenerationContentMessage> {

    /**
     * Zero, the same transmission sequence that recoverMessagesByServerId writes back into
     * recovered rows.
     */
    public static final long INITIAL_TRANSMISSION_SEQUENCE = 0L;

    @Autowired
    private GenerationContentMessageRepository repository;

    // Self reference so that calls go through the transactional/retry proxy
    @Autowired
    private GenerationContentMessageQueue queue;

    @Autowired
    private ContentService<? extends Content> contentService;

    /**
     * Only the content id and access point id of the message are used. The call goes straight to
     * the repository, so it joins the class-level transaction and gets no retry.
     */
    @Override
    public void registerMessage(GenerationContentMessage message) {
        repository.registerMessage(message.getContentId(), message.getAccessPointId());
    }

    /**
     * Commits each registration in its own transaction and retries it through the retryInterceptor
     * bean.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void registerMessage(long contentId, long accessPointId) {
        repository.registerMessage(contentId, accessPointId);
    }

    /**
     * Calls through the proxy so each content id gets its own transaction and retry. If one still
     * fails after retries, the loop stops, and the ids handled before it stay registered.
     */
    public void registerMessages(Iterable<Long> contentIds, long accessPointId) {
        StreamSupport.stream(contentIds.spliterator(), false)
                .forEach(contentId -> queue.registerMessage(contentId, accessPointId));
    }

    /**
     * The stream is closed by try-with-resources after grouping. For example, two JOB rows for
     * devices of one category and one row of another type give two outer keys. An empty result
     * gives an empty map.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Map<AimsCoreMessage.MessageType, Map<EndDevice.EndDeviceType.Category, List<GenerationContentMessage>>> loadMessages(long accessPointId, long transmissionSequence, int loadLimit) {
        try (final var messageStream = loadMessageStream(accessPointId, transmissionSequence, loadLimit)) {
            return messageStream
                    .collect(Collectors.groupingBy(
                            GenerationContentMessage::getMessageType,
                            Collectors.groupingBy(message -> message.getEndDeviceType().getCategory())
                    ))
                    ;
        }
    }

    /**
     * Content ids are read by transmission sequence alone and collected into a set, so each
     * content is re-registered once for accessPointId. Only after that does removeMessages delete
     * every row with that sequence; the registrations are made before the old rows go.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void recoverMessages(long accessPointId, long transmissionSequence) {
        try (final var contentIdStream = repository.findDistinctContentIdByTransmissionSequence(transmissionSequence)) {
            registerMessages(contentIdStream.map(ContentId::getContentId).collect(Collectors.toSet()), accessPointId);
            queue.removeMessages(accessPointId, transmissionSequence);
        }
    }

    @Override
    public void recoverMessages() {
        // Every existing server id plus 0 is excluded, because recovered rows carry server_id 0.
        // With servers 1 and 2 and messages on servers 0, 1 and 3, only server 3 is recovered.
        try (final var excludedServerIdStream = Stream.concat(serverService.getAllBy(Id.class).map(Id::getId), Stream.of(0L));
             final var recoverServerIdStream = repository.findDistinctServerIdByServerIdNotIn(excludedServerIdStream.toList())
        ) {
            // Each server is recovered through the proxy in its own transaction, so a failure on
            // one server does not undo servers already recovered.
            recoverServerIdStream.map(ServerId::getServerId).forEach(queue::recoverMessages);
        }
    }

    /**
     * First tries one bulk update that resets the server's rows to server 0 and sequence 0. That
     * update runs in its own transaction, so if it breaks the unique constraint only the update
     * rolls back. The catch then recovers row by row.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void recoverMessages(long serverId) {
        // An AtomicInteger is used because the lambdas below add to it.
        AtomicInteger count = new AtomicInteger();
        try {
            count.set(repository.recoverMessagesByServerId(serverId));
        } catch (DataIntegrityViolationException e) {
            try (final var messageStream = repository.findRecoverGenerationContentMessageByServerId(serverId)) {
                // The method references require each RecoverGenerationContentMessage to expose
                // both the access point id and content id projections.
                messageStream
                        // Group messages by accessPointId and contentId
                        .collect(Collectors.groupingByConcurrent(AccessPointId::getAccessPointId, Collectors.groupingByConcurrent(ContentId::getContentId)))
                        // Recover messages
                        .forEach((accessPointId, messagesByContentId) -> count.addAndGet(queue.recoverMessages(messagesByContentId, accessPointId, serverId)))
                        ;
            }
        }

        // Logs only when at least one row was moved or replaced.
        if(0 < count.get()) {
            log.info("{} GenerationContentMessage(s) recovered from removed Server(id={})", count.get(), serverId);
        }
    }

    /**
     * For each content, deletes every old row by id and registers one new message, each through
     * the proxy in its own transaction. For example, content 7 with three old rows gives three
     * deletes, one registration, and adds 3 to the count. The result is the number of old rows
     * removed, not the number registered.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int recoverMessages(Map<Long, List<RecoverGenerationContentMessage>> messagesByContentId, long accessPointId, long serverId) {
        AtomicInteger count = new AtomicInteger();

        messagesByContentId
                .forEach((contentId, messages) -> {
                    count.addAndGet(messages.size());
                    messages.forEach(message -> queue.removeMessage(message.getId())); // Remove old messages
                    queue.registerMessage(contentId, accessPointId); // Register new message

                    log.info("Recover GenerationContentMessage(serverId={}, contentId={}, accessPointId={})", serverId, contentId, accessPointId);
                });

        return count.get();
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void removeMessage(long id) {
        repository.deleteById(id);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void removeMessages(long accessPointId, long transmissionSequence) {
        // Wrapping the delete count in an OptionalLong stream and filtering it means a log line is
        // written only when more than zero rows were deleted. accessPointId is used only in that
        // log line.
        OptionalLong.of(repository.deleteByTransmissionSequence(transmissionSequence))
                .stream()
                .filter(count -> 0 < count)
                .forEach(count -> log.info("Remove GenerationContentMessages=[accessPointId={}, transmissionSequence={}], Count={}", accessPointId, transmissionSequence, count))
        ;
    }

    /**
     * Has no REQUIRES_NEW, so it joins the caller's transaction or the class-level one.
     */
    public void removeMessagesByAccessPointId(long accessPointId) {
        repository.deleteByAccessPointId(accessPointId);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void removeMessagesByEndDeviceId(long endDeviceId) {
        repository.deleteByEndDeviceId(endDeviceId);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean existsByAccessPointIdAndTransmissionSequence(long accessPointId, long transmissionSequence) {
        return repository.existsByAccessPointIdAndTransmissionSequence(accessPointId, transmissionSequence);
    }

    /**
     * Returns empty only when no message is queued for the access point. When the content service
     * returns null for the size, it defaults to 1.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public Optional<Integer> getFirstMessageContractSizeByAccessPointId(long accessPointId) {
        return repository.findFirstContentIdByAccessPointId(accessPointId)
                .flatMap(contentId -> Optional.ofNullable(contentService.getContractSizeById(contentId.getContentId())).or(() -> Optional.of(1)))
                ;
    }

    /**
     * Returns every message as the projection or class passed in.
     */
    public <S> Collection<S> getAllBy(final Class<S> classType) { return repository.findAllBy(classType); }

    /**
     * Takes the server id from this instance's Server bean. The returned stream reads results
     * lazily, so the caller must consume and close it inside the open transaction, as loadMessages
     * does.
     */
    private Stream<GenerationContentMessage> loadMessageStream(long accessPointId, long transmissionSequence, int loadLimit) {
        final StoredProcedureQuery query = entityManager.createNamedStoredProcedureQuery("GenerationContentMessage.loadGenerationContentMessages");
        query.setParameter("server_id", aimsCoreServer.getId());
        query.setParameter("accesspoint_id", accessPointId);
        query.setParameter("tx_seq", transmissionSequence);
        query.setParameter("load_limit", loadLimit);

        log.info("Load GenerationContentMessages=[accessPointId={}, transmissionSequence={}]", accessPointId, transmissionSequence);

        return query.getResultStream();
    }
}
