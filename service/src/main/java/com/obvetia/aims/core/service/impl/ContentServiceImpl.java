/*
 * Implements content persistence on top of the shared base service, using a content-specific
 * repository for queries and updates keyed by end device, job number and state. Several updates
 * carry an expected version and pass their row count through versioned, so a stale version raises
 * an optimistic-lock failure. The bean injects itself as service so that calls made from
 * activateContents go through the Spring proxy and keep their own transaction settings.
 * activateContents walks a device's contents and flags them for sending, processTimeout moves
 * selected processing contents to TIMEOUT, and the native state query locks the device's rows
 * while reading them.
 */
package com.obvetia.aims.core.service.impl;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.repository.ContentRepository;
import com.obvetia.aims.core.service.repository.projection.ActivationContent;
import com.obvetia.aims.core.service.repository.projection.GenerateContent;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.ResolveContent;
import com.obvetia.aims.core.service.repository.projection.TimeoutContent;

import jakarta.annotation.Resource;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Query;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean name here is the one the service field resolves to, making that field a reference to
 * this bean.
 */
@Service("contentService")
@Transactional
public class ContentServiceImpl<T extends Content> extends AimsCoreServiceImpl<T> implements ContentService<T> {

    /**
     * Content-specific repository; the base class keeps its own repository found by entity type,
     * and this field does not replace it.
     */
    @Resource(name = "contentRepository")
    private ContentRepository<T> repository;
    @Resource(name = "contentService")
    private ContentService<T> service;

    @Override
    public void removeByEndDeviceId(long endDeviceId) {
        repository.deleteByEndDeviceId(endDeviceId);
    }

    @Override
    public void removeByIdNotAndEndDeviceId(long id, long endDeviceId) {
        // Deletes every content of the device except the one with the given id.
        repository.deleteByIdNotAndEndDeviceId(id, endDeviceId);
    }

    @Override
    public int countIdByEndDeviceAndJobNumber(EndDevice endDevice, long jobNumber) {
        return repository.countIdByEndDeviceIdAndJobNumber(endDevice.getId(), jobNumber);
    }

    @Override
    public int processTimeout(Iterable<Long> ids, Date statusUpdateTime, Date timeoutTime) {
        // Arguments follow the order of the conditions in the repository method's name: ids,
        // PROCESSING, ASSIGN and timeoutTime as the before-bound, then TIMEOUT and
        // statusUpdateTime as the new values; enum values are passed as strings, and the updated
        // row count is returned.
        return repository.updateStateAndStatusUpdateTimeByIdInAndStateAndMessageTypeAndProcessUpdateTimeBefore(ids,
                Content.ContentState.PROCESSING.toString(), AimsCoreMessage.MessageType.ASSIGN.toString(), timeoutTime,
                Content.ContentState.TIMEOUT.toString(), statusUpdateTime);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setStateAndMessageTypeAndJobNumberAndStatusUpdateTimeById(long id, Content.ContentState state,
                                                                         AimsCoreMessage.MessageType messageType,
                                                                         long jobNumber, Date statusUpdateTime) {
        return repository.updateStateAndMessageTypeAndJobNumberAndStatusUpdateTimeById(id, state, messageType,
                jobNumber, statusUpdateTime);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Integer getContractSizeById(long id) {
        return repository.findContractSizeById(id);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setJobNumberById(long id, long jobNumber) {
        return repository.updateJobNumberById(id, jobNumber);
    }

    @Override
    public int setJobNumberAndTransmissionSequenceById(long id, long jobNumber, long transmissionSequence) {
        return repository.updateJobNumberAndTransmissionSequenceAndSendTimeById(id, jobNumber, transmissionSequence);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setSendNewById(long id, boolean sendNew, long version) {
        // The expected version goes to the repository update; if no row is updated, versioned
        // throws OptimisticLockingFailureException with a message such as
        // "ContentServiceImpl.setSendNewById(7, true, 3)" naming the call and its arguments.
        return super.versioned(repository.updateSendNewById(id, sendNew, version),
                getClass().getSimpleName() + ".setSendNewById(" + id + ", " + sendNew + ", " + version + ")");
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setStateAndStatusUpdateTimeById(long id, Content.ContentState state, Date statusUpdateTime) {
        return repository.updateStateAndStatusUpdateTimeById(id, state, statusUpdateTime);
    }

    @Override
    public int setStateAndStatusUpdateTimeAndSendNewById(long id, Content.ContentState state, Date statusUpdateTime,
                                                         boolean sendNew, long version) {
        // No REQUIRES_NEW here, so when reached from activateContents it runs inside that method's
        // transaction; a zero count likewise throws through versioned.
        return super.versioned(repository.updateStateAndStatusUpdateTimeAndSendNewById(id, state, statusUpdateTime,
                sendNew, version), getClass().getSimpleName() + ".setStateAndStatusUpdateTimeAndSendNewById(" + id +
                ", " + state + ", " + statusUpdateTime + ", " + sendNew + ", " + version + ")");
    }

    @Override
    public Id getIdByEndDeviceAndJobNumber(EndDevice endDevice, long jobNumber) {
        return repository.findIdByEndDeviceIdAndJobNumber(endDevice.getId(), jobNumber);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public GenerateContent getGenerateContentById(long id) {
        return repository.findGenerateContentById(id);
    }

    @Override
    public <S> S getByEndDeviceAndIndex(EndDevice endDevice, int index, Class<S> classType) {
        // The content is found by the code Content.toCode builds from the device and index, not by
        // a device and index query.
        return repository.findByCode(Content.toCode(endDevice, index), classType);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ResolveContent getResolveContentByEndDeviceAndJobNumber(EndDevice endDevice, long jobNumber) {
        return repository.findResolveContentByEndDeviceIdAndJobNumber(endDevice.getId(), jobNumber);
    }

    @Override
    public Stream<TimeoutContent> getTimeoutContentByStateAndProcessUpdateTimeBefore(Content.ContentState state,
                                                                                     Date processUpdateTime,
                                                                                     int timeoutSize) {
        // PageRequest.ofSize takes the first page of timeoutSize rows, capping how many contents
        // one call returns; a size below 1 makes PageRequest throw IllegalArgumentException.
        return repository.findTimeoutContentByStateAndProcessUpdateTimeBefore(state, processUpdateTime, PageRequest.ofSize(timeoutSize));
    }

    /**
     * Runs in its own transaction and is retried through the retryInterceptor bean when it throws,
     * for example when a versioned update finds a stale version; the retry policy is set by that
     * interceptor.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public Collection<Long> activateContents(EndDevice endDevice, boolean sendNew, Date updateTime) {
        // NFC contents are skipped unless the device is reactive; e.g. a non-reactive device's NFC
        // content is neither updated nor returned.
        return getByEndDeviceId(endDevice.getId(), ActivationContent.class).filter(activationContent ->
                endDevice.isReactive() || activationContent.getType() != Content.ContentType.NFC).map(activationContent -> {
            // With sendNew, every remaining content goes to PROCESSING at updateTime with sendNew
            // true, whatever its current state.
            if (sendNew) {
                service.setStateAndStatusUpdateTimeAndSendNewById(activationContent.getId(), Content.ContentState.PROCESSING,
                        updateTime, true, activationContent.getVersion());
            } else {
                // Otherwise only the flag changes: true for contents not yet SUCCESS, false for
                // those already SUCCESS; this call is REQUIRES_NEW, so each update commits
                // separately from the enclosing transaction.
                service.setSendNewById(activationContent.getId(), activationContent.getState() != Content.ContentState.SUCCESS,
                        activationContent.getVersion());
            }
            // Ids are collected into a set, so the result has no duplicates and no defined order.
            return activationContent.getId();
        }).collect(Collectors.toSet());
    }

    @Override
    public Collection<Id> getIdByTypeInAndEndDeviceReactiveAndEndDeviceAccessPointId(Collection<Content.ContentType> types,
                                                                                      boolean reactive,
                                                                                      long accessPointId) {
        return repository.findIdByTypeInAndEndDeviceReactiveAndEndDeviceAccessPointId(types, reactive, accessPointId);
    }

    @Override
    public Collection<Content.ContentState> getContentStateByEndDeviceId(long endDeviceId) {
        // The PESSIMISTIC_WRITE request makes createNativeQuery add the platform's row lock, so
        // the device's content rows stay locked until the transaction ends.
        Query query = super.createNativeQuery("SELECT state FROM content WHERE enddevice_id=?1",
                LockModeType.PESSIMISTIC_WRITE).setParameter(1, endDeviceId);
        // Each state string is mapped with valueOf, so a value not in ContentState throws
        // IllegalArgumentException; the set keeps each distinct state once.
        return (Collection) query.getResultList().stream().map(result -> Content.ContentState.valueOf((String) result)).collect(Collectors.toSet());
    }

    @Override
    public <S> Stream<S> getByEndDeviceId(long endDeviceId, Class<S> classType) {
        // classType chooses the projection, as with ActivationContent in activateContents; the
        // caller should close the returned stream.
        return repository.findByEndDeviceId(endDeviceId, classType);
    }

    @Override
    public Page<T> getByEndDeviceId(long endDeviceId, Pageable pageable) {
        // Paged variant that returns full entities instead of a projection stream.
        return repository.findByEndDeviceId(endDeviceId, pageable);
    }

}
