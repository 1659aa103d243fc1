/*
 * Stores NFC content for an end device. On ASSIGN the NFC text is taken from the message, when it
 * is embedded at the NFC default index, or else from the device's current NFC data. The text is
 * kept as content, and its binary form is stored Base64 encoded. Non-reactive devices are marked
 * SUCCESS at once, while reactive ones are left PROCESSING with job number 0. Each call runs in a
 * new transaction under the retry interceptor, and null from the base class gives null.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.BatchProcessor;
import com.obvetia.aims.core.obvetia.entity.NfcContent;
import com.obvetia.aims.core.obvetia.util.NfcDataUtils;

import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@BatchProcessor
public class NfcContentProcessor extends ObvetiaContentProcessor<NfcContent> {

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public NfcContent process(RequestCoreMessage message, ContentMessage contentMessage) {
        return Optional.ofNullable(super.process(message, contentMessage, NfcContent.class)).map(content -> {
            switch (message.getType()) {
                case ASSIGN:
                    // For non-reactive devices, the job number is Server.EXCLUDED_JOBNUMBER, the
                    // transmission sequence is -1 and the status update time is now.
                    if (!content.getEndDevice().isReactive()) {
                        // set SUCCESS only for non-reactive endDevices
                        content.setState(Content.ContentState.SUCCESS);
                        content.setJobNumber(Server.EXCLUDED_JOBNUMBER);
                        content.setTransmissionSequence(-1L);
                        content.setStatusUpdateTime(new Date());
                    } else {
                        content.setState(Content.ContentState.PROCESSING);
                        content.setJobNumber(0L);
                    }
                    content.setNfcData(getNfcData(contentMessage, content.getEndDevice()));
                    // The data length is the byte length of the binary NFC form, not the length of
                    // the text.
                    byte[] binaryNfcData = NfcDataUtils.makeNFCdata(content.getNfcData());
                    content.setContent(content.getNfcData());
                    content.setContentBase64(Base64.getEncoder().encodeToString(binaryNfcData));
                    content.setDataLength(binaryNfcData.length);
                    // The message resource must be non-null here, or hashCode throws
                    // NullPointerException.
                    content.setChecksum(contentMessage.getResource().hashCode());
                    break;
            }
            content.setContract(contractGenerator.generate(content));

            return service.save(content);
        }).orElse(null);
    }

    /**
     * The device's NFC data, or "" when it is null, is the fallback. It is replaced only when the
     * message index equals the NFC default index and the resource is EMBEDDED. BASE64 is decoded
     * into a String using the platform default charset (for example "SGk=" gives "Hi"). PLAINTEXT
     * is used as is, and any other format keeps the fallback.
     */
    private String getNfcData(ContentMessage contentMessage, EndDevice endDevice) {
        String nfcData = Optional.ofNullable(endDevice.getNfcData()).orElse("");
        if (contentMessage.getIndex() == Content.ContentType.NFC.getDefaultIndex()) {
            switch (contentMessage.getResourceType()) {
                case EMBEDDED:
                    switch (contentMessage.getResourceFormat()) {
                        case BASE64:
                            nfcData = new String(Base64.getDecoder().decode(contentMessage.getResource()));
                            break;
                        case PLAINTEXT:
                            nfcData = contentMessage.getResource();
                            break;
                    }
                    break;
            }
        }

        return nfcData;
    }

}
