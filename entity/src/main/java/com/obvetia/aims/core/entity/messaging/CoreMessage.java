/*
 * Flattened form of a device request that carries a single content message alongside the station
 * and end device data and the inherited sequence and group id. toRequestCoreMessages folds many of
 * these back into one RequestCoreMessage per end device code, the reverse of
 * RequestCoreMessage.toCoreMessages.
 */
package com.obvetia.aims.core.entity.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public final class CoreMessage extends AimsCoreMessage {

    private static final long serialVersionUID = 1L;

    private MessageType type;

    private StationMessage stationMessage = new StationMessage();

    private EndDeviceMessage endDeviceMessage = new EndDeviceMessage();

    private ContentMessage contentMessage = new ContentMessage();

    /**
     * Grouping is by end device code, so a null code makes groupingBy throw. The result's order
     * follows the grouping map rather than the input, and empty input gives an empty collection.
     */
    public static Collection<RequestCoreMessage> toRequestCoreMessages(Collection<CoreMessage> coreMessages) {
        Collection<RequestCoreMessage> requestCoreMessages = new ArrayList<>();
        coreMessages.stream()
                .collect(Collectors.groupingBy(m -> m.getEndDeviceMessage().getCode()))
                .forEach((endDeviceCode, messagesByEndDeviceCode) -> {

                    // Groups are never empty, so get() cannot fail. This first message in input
                    // order supplies the sequence, group id, type and the station and end device
                    // objects, which are shared by reference, not copied.
                    CoreMessage coreMessage = messagesByEndDeviceCode.stream().findFirst().get();

                    RequestCoreMessage requestCoreMessage = new RequestCoreMessage();
                    requestCoreMessage.setSequence(coreMessage.getSequence());
                    requestCoreMessage.setGroupId(coreMessage.getGroupId());
                    requestCoreMessage.setType(coreMessage.getType());
                    requestCoreMessage.setStationMessage(coreMessage.getStationMessage());
                    requestCoreMessage.setEndDeviceMessage(coreMessage.getEndDeviceMessage());
                    // Keeps one content per index, taken from the message with the highest
                    // sequence. For example, device A1 with sequences 5 and 7 at index 0 and 6 at
                    // index 2 yields the contents from sequences 7 and 6. The request's own
                    // sequence is still 5 if that message came first.
                    requestCoreMessage.setContentMessages(messagesByEndDeviceCode.stream()
                            .collect(
                                    Collectors.groupingBy(
                                            message -> message.getContentMessage().getIndex(),
                                            Collectors.collectingAndThen(Collectors.toList(), messages ->
                                                    messages.stream()
                                                            .max(
                                                                    Comparator.comparingLong(
                                                                            CoreMessage::getSequence))
                                                            .get()
                                                            .getContentMessage()
                                    ))
                            ).values()
                    );

                    requestCoreMessages.add(requestCoreMessage);
                });
        return requestCoreMessages;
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

    public ContentMessage getContentMessage() {
        return contentMessage;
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

    public void setContentMessage(final ContentMessage contentMessage) { this.contentMessage = contentMessage;
    }

}
