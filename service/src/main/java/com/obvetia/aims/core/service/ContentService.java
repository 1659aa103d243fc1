/*
 * Declares the operations on content records that belong to end devices. Contents are looked up by
 * end device together with a job number or an index, and removed per end device, optionally
 * keeping one content id. Their state, status update time, message type, job number, transmission
 * sequence and send-new flag are changed by id. Separate timeout methods find contents stuck in a
 * state past a given time and process a batch of them. Most lookups return narrow projections
 * rather than full entities.
 */
package com.obvetia.aims.core.service;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.service.repository.projection.GenerateContent;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.ResolveContent;
import com.obvetia.aims.core.service.repository.projection.TimeoutContent;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ContentService<T extends Content> extends AimsCoreService<T> {

    void removeByEndDeviceId(long endDeviceId);

    void removeByIdNotAndEndDeviceId(long contentId, long endDeviceId);

    /**
     * This and getIdByEndDeviceAndJobNumber use the same end device and job number key. One counts
     * the matching contents and the other returns a single id.
     */
    int countIdByEndDeviceAndJobNumber(EndDevice endDevice, long jobNumber);

    int processTimeout(Iterable<Long> contentIdIn, Date statusUpdateTime, Date timeoutTime);

    int setJobNumberById(long contentId, long jobNumber);

    int setJobNumberAndTransmissionSequenceById(long contentId, long jobNumber, long transmissionSequence);

    /**
     * Both send-new setters take a version together with the flag, as the state-and-send-new
     * setter does below.
     */
    int setSendNewById(long contentId, boolean sendNew, long version);

    int setStateAndStatusUpdateTimeById(long id, Content.ContentState state, Date statusUpdateTime);

    int setStateAndStatusUpdateTimeAndSendNewById(long id, Content.ContentState state, Date statusUpdateTime, boolean sendNew, long version);

    int setStateAndMessageTypeAndJobNumberAndStatusUpdateTimeById(long contentId, Content.ContentState state, AimsCoreMessage.MessageType messageType, long jobNumber, Date statusUpdateTime);

    Integer getContractSizeById(long id);

    Id getIdByEndDeviceAndJobNumber(EndDevice endDevice, long jobNumber);

    GenerateContent getGenerateContentById(long id);

    <S> S getByEndDeviceAndIndex(EndDevice endDevice, int index, Class<S> type);

    ResolveContent getResolveContentByEndDeviceAndJobNumber(EndDevice endDevice, long jobNumber);

    /**
     * The updateTime given here is applied to the contents that are activated. The ids of those
     * contents are returned to the caller.
     */
    Collection<Long> activateContents(EndDevice endDevice, boolean sendNew, Date updateTime);

    Collection<Id> getIdByTypeInAndEndDeviceReactiveAndEndDeviceAccessPointId(Collection<Content.ContentType> type, boolean reactive, long accessPointId);

    Collection<Content.ContentState> getContentStateByEndDeviceId(long endDeviceId);

    <S> Stream<S> getByEndDeviceId(long endDeviceId, Class<S> type);

    Page<T> getByEndDeviceId(long endDeviceId, Pageable pageable);

    Stream<TimeoutContent> getTimeoutContentByStateAndProcessUpdateTimeBefore(Content.ContentState state, Date processUpdateTime, int timeoutSize);
}
