package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;

import java.util.Collection;
import java.util.Optional;

/**
 * @param <T> the type of end device
 */
public interface EndDeviceProcessor<T extends EndDevice> {

    /**
     * @param message the request core message
     * @return the processed type of end device
     */
    T process(RequestCoreMessage message);

    /**
     * Get NFC data from content message and end device
     *
     * @param contentMessages the content messages
     * @param endDevice the end device
     * @return the NFC data
     */
    static String getNfcData(Collection<ContentMessage> contentMessages, EndDevice endDevice) {
        // Non-NFC devices always yield null, whatever NFC content messages are present.
        if (!endDevice.getType().isNfc()) {
            return null;
        }
        String nfcData = endDevice.getNfcData();
        // An NFC content message overrides the device's stored value. If several exist, findAny
        // may pick any one of them.
        final Optional<ContentMessage> optContentMessage = contentMessages.stream()
                .filter(contentMessage -> contentMessage.getType() == Content.ContentType.NFC).findAny();
        if (optContentMessage.isPresent()) {
            nfcData = optContentMessage.get().getResource();
        }
        return nfcData;
    }

    /**
     * Get EndDevice's Schedule from content message and end device
     *
     * @param contentMessages the content messages
     * @param endDevice       the end device
     * @return the boolean of Schedule values
     */
    static boolean isSchedule(Collection<ContentMessage> contentMessages, EndDevice endDevice) {
        // Keeps the device's stored flag when no SCHEDULE content message is present.
        boolean isSchedule = endDevice.isSchedule();
        final Optional<ContentMessage> scheduleContentMessage = contentMessages.stream()
                .filter(contentMessage -> contentMessage.getType() == Content.ContentType.SCHEDULE).findAny();
        if (scheduleContentMessage.isPresent()) {
            // A count of 0 or less turns scheduling off; a count of 3 gives true.
            isSchedule = 0 < scheduleContentMessage.get().getScheduleCount();
        }
        return isSchedule;
    }

}
