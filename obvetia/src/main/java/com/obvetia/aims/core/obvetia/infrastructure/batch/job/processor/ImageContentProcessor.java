/*
 * Turns an image content message into a saved ImageContent for one end device. The base class
 * resolves the entity first. On ASSIGN the image bytes are read from a file, from a deflated
 * Base64 payload in the message, or from the content already stored. They are then rotated and
 * flipped for the device type and converted by SLabelUtils. The result is deflated, with NFC data
 * combined in for some devices. Each call runs in its own new transaction under the named retry
 * interceptor, and a source file is deleted only after that transaction commits.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.ContentMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.infrastructure.batch.BatchProcessor;
import com.obvetia.aims.core.obvetia.entity.ImageContent;
import com.obvetia.aims.core.obvetia.util.DeflateCompressor;
import com.obvetia.aims.core.obvetia.util.ImageUtils;
import com.obvetia.aims.core.obvetia.util.NfcDataUtils;
import com.obvetia.aims.core.obvetia.util.SLabelUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Optional;
import java.util.zip.Deflater;

import org.springframework.data.rest.webmvc.ResourceNotFoundException;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@BatchProcessor
public class ImageContentProcessor extends ObvetiaContentProcessor<ImageContent> {

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public ImageContent process(RequestCoreMessage message, ContentMessage contentMessage) {
        // When the base class returns null, nothing is saved and the method returns null. For
        // message types other than ASSIGN, only the contract is regenerated before saving.
        return Optional.ofNullable(super.process(message, contentMessage, ImageContent.class)).map(content -> {
            switch (message.getType()) {
                case ASSIGN:
                    try {
                        // The original bytes are read first because both device processing and the
                        // stored original copy depend on them.
                        byte[] originalContentData = getResource(contentMessage);

                        byte[] processedContentData = processResource(originalContentData, content.getEndDevice());
                        byte[] compressedContentData = compressResource(processedContentData, content.getEndDevice());
                        content.setIndex(contentMessage.getIndex());
                        content.setState(Content.ContentState.PROCESSING);
                        content.setJobNumber(0L);
                        // The stored content is the original image, deflated and Base64 encoded.
                        // An embedded Base64 resource is already in that form, since getResource
                        // inflates it after decoding, so it is stored as received rather than
                        // re-encoded.
                        content.setContent(contentMessage.getResourceType() == ContentMessage.ResourceType.EMBEDDED
                                        && contentMessage.getResourceFormat() == ContentMessage.ResourceFormat.BASE64
                                        ? contentMessage.getResource()
                                        : Base64.getEncoder().encodeToString(DeflateCompressor.compressData(originalContentData)));
                        // The device-ready bytes are kept apart from the original above. They are
                        // rotated, converted and compressed, and may include NFC data.
                        content.setContentBase64(Base64.getEncoder().encodeToString(compressedContentData));
                        // UNDEFINED messages carry no new resource and reuse the stored content,
                        // so the previous checksum is kept. Otherwise the checksum is
                        // String.hashCode of the message's resource, so an identical resource
                        // string gives the same checksum.
                        content.setChecksum(contentMessage.getResourceType() == ContentMessage.ResourceType.UNDEFINED ?
                                content.getChecksum() : contentMessage.getResource().hashCode());
                        content.setFileName(contentMessage.getFileName());
                        // The data length is the size after device processing but before
                        // compression. The compressed size counts every byte produced by
                        // compressResource.
                        content.setDataLength(processedContentData.length);
                        content.setCompressedFileSize(compressedContentData.length);
                        content.setCompressionType(DeflateCompressor.getCompressionType());

                    } catch (IOException e) {
                        throw new ResourceNotFoundException("", e);
                    }
                    break;
            }
            content.setContract(contractGenerator.generate(content));

            return service.save(content);
        }).orElse(null);
    }

    /**
     * Returns the raw image bytes. FILE reads the whole file at the resource path. EMBEDDED with
     * BASE64 decodes and then inflates the resource. UNDEFINED loads the stored content through a
     * projection and decodes and inflates it in the same way. Any other combination returns null.
     */
    private byte[] getResource(ContentMessage message) throws IOException {
        byte[] resource = null;
        switch (message.getResourceType()) {
            case FILE:
                Path contentFilePath = Paths.get(message.getResourcePath());
                resource = Files.readAllBytes(contentFilePath);
                // the file goes once the content is saved, so that a retry or a failed request still finds it
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        contentFilePath.toFile().delete();
                    }
                });
                break;
            case EMBEDDED:
                if (ContentMessage.ResourceFormat.BASE64 == message.getResourceFormat()) {
                    // A missing resource raises ResourceNotFoundException before the decoder is
                    // reached.
                    resource = DeflateCompressor.decompressData(Base64.getDecoder().decode(Optional
                            .ofNullable(message.getResource())
                            .orElseThrow(() -> new ResourceNotFoundException("Resource not found"))));
                }
                break;
            case UNDEFINED:
                // This reads back the deflated Base64 string that an earlier ASSIGN stored as
                // content.
                resource = DeflateCompressor.decompressData(Base64.getDecoder().decode(service
                        .getById(message.getId(), com.obvetia.aims.core.service.repository.projection.Content.class).getContent()));
                break;
        }

        return resource;
    }

    /**
     * Decodes the bytes into an image, rotates it by the device type's rotation, and then, only if
     * the type asks for it, flips it vertically. Rotation comes before the flip. SLabelUtils then
     * produces the bytes in the device type's format.
     */
    private byte[] processResource(byte[] resource, EndDevice endDevice) {
        EndDevice.EndDeviceType endDeviceType = endDevice.getType();

        // rotate
        BufferedImage bufferedImage = ImageUtils.rotateImage(ImageUtils.toBufferedImage(resource), endDeviceType.getRotation(), 1);

        if (endDeviceType.isFlip()) {
            // flip
            bufferedImage = ImageUtils.flipImage(bufferedImage, ImageUtils.FlipImage.VERTICAL, 1);
        }

        return SLabelUtils.processImage(bufferedImage, endDeviceType);
    }

    /**
     * Deflates the processed image at best compression. For NFC device types that are not
     * reactive, it also builds binary NFC data from the device's NFC string and compresses that
     * too. NfcDataUtils then combines the raw NFC data, the compressed NFC data and the compressed
     * image into the returned array.
     */
    private byte[] compressResource(byte[] resource, EndDevice endDevice) throws IOException {
        byte[] compressedContentData = DeflateCompressor.compressData(resource, new Deflater(Deflater.BEST_COMPRESSION));
        // Reactive devices get the image data alone, even when their type supports NFC.
        if (!endDevice.isReactive() && endDevice.getType().isNfc()) {
            // possible add nfc data
            byte[] nfcData = NfcDataUtils.makeNFCdata(endDevice.getNfcData());
            byte[] compressedNFCdata = DeflateCompressor.compressData(nfcData, new Deflater(Deflater.BEST_COMPRESSION));
            compressedContentData = NfcDataUtils.getCombinedNFCData(nfcData, compressedNFCdata, compressedContentData);
        }

        return compressedContentData;
    }

}
