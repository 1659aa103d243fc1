/*
 * Request form of a device message: one station, one end device and a collection of content
 * messages under a shared sequence, group id and type. toCoreMessages splits it into one
 * CoreMessage per content. @Valid makes Bean Validation also check the nested station, end device
 * and content fields.
 */
package com.obvetia.aims.core.entity.messaging;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public final class RequestCoreMessage extends AimsCoreMessage {

    private static final long serialVersionUID = 1L;

    private MessageType type;

    @Valid
    private StationMessage stationMessage = new StationMessage();

    @Valid
    private EndDeviceMessage endDeviceMessage = new EndDeviceMessage();

    @Valid
    private Collection<ContentMessage> contentMessages = new ArrayList<>();

    @Override
    public String toString() {
        return String.format("(sequence=%d, groupId=%s, type=%s, endDeviceMessage(code=%s))",
                getSequence(), getGroupId(), type, endDeviceMessage.getCode());
    }

    /**
     * Each result shares the request's station and end device objects rather than copies, so a
     * change made through one CoreMessage shows in all. An empty content collection yields an
     * empty result.
     */
    public static Collection<CoreMessage> toCoreMessages(RequestCoreMessage requestCoreMessage) {
        Collection<CoreMessage> coreMessages = new ArrayList<>();
        requestCoreMessage.getContentMessages()
                .forEach(contentMessage -> {
                    CoreMessage coreMessage = new CoreMessage();
                    coreMessage.setSequence(requestCoreMessage.getSequence());
                    coreMessage.setGroupId(requestCoreMessage.getGroupId());
                    coreMessage.setType(requestCoreMessage.getType());
                    coreMessage.setStationMessage(requestCoreMessage.getStationMessage());
                    coreMessage.setEndDeviceMessage(requestCoreMessage.getEndDeviceMessage());
                    coreMessage.setContentMessage(contentMessage);
                    coreMessages.add(coreMessage);
                });
        return coreMessages;
    }

    public MessageType getType() {
        return type;
    }

    public StationMessage getStationMessage() {
        return stationMessage;
    }

    public EndDeviceMessage getEndDeviceMessage() {
        return endDeviceMessage;
    }

    public Collection<ContentMessage> getContentMessages() {
        return contentMessages;
    }

    public void setType(final MessageType type) {
        this.type = type;
    }

    public void setStationMessage(final StationMessage stationMessage) {
        this.stationMessage = stationMessage;
    }

    public void setEndDeviceMessage(final EndDeviceMessage endDeviceMessage) {
        this.endDeviceMessage = endDeviceMessage;
    }

    public void setContentMessages(final Collection<ContentMessage> contentMessages) {
        this.contentMessages = contentMessages;
    }
}
