package com.obvetia.aims.core.obvetia.util;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Converts images into the header and pixel byte blocks sent to end devices.
 */
public class SLabelUtils {

    /**
     * Process image for color type
     *
     * @param bufferedImage source image for processing
     * @param endDeviceType end device type for processing
     * @return processed data
     */
    public static byte[] processImage(BufferedImage bufferedImage, EndDevice.EndDeviceType endDeviceType) {
        // BINARY gives one 1-bit plane, palette types one packed plane, and every other type a
        // black plane followed by a color plane.
        return switch (endDeviceType.getColorType()) {
            case BINARY -> processMonoImage(bufferedImage, endDeviceType);
            case BIT2_4C, BIT4_5C,  BIT4_7C-> processIndexedColorImage(bufferedImage, endDeviceType);
            default -> processColorImage(bufferedImage, endDeviceType);
        };
    }

    //========================================================================
    // Private methods for image processing
    //========================================================================

    /**
     * Process image for mono image type
     *
     * @param bufferedImage source image for processing
     * @param endDeviceType end device type for processing
     * @return processed data
     */
    private static byte[] processMonoImage(BufferedImage bufferedImage, EndDevice.EndDeviceType endDeviceType) {

        // Padding the width to a multiple of 8 (e.g. 122 to 128) makes each row fill whole bytes,
        // which getBinaryImageBlock relies on.
        BufferedImage binaryBufferedImage = new BufferedImage(
            bufferedImage.getWidth() % 8 == 0 ? bufferedImage.getWidth() : bufferedImage.getWidth() + (8 - bufferedImage.getWidth() % 8),
            bufferedImage.getHeight(), BufferedImage.TYPE_BYTE_BINARY
        );

        Graphics2D g = binaryBufferedImage.createGraphics();
        // Drawing onto TYPE_BYTE_BINARY lets Java2D reduce each pixel to black or white.
        g.drawImage(bufferedImage, 0, 0, null);
        g.dispose();

        // Reactive types get the header followed by bottom-up rows. All other types get the whole
        // ImageUtils.toBytes result.
        if (EndDeviceUtils.isReactive(endDeviceType)) {
            return ArrayUtils.addAll(getBinaryHeaderBlock(binaryBufferedImage),
                getBinaryImageBlock(binaryBufferedImage, endDeviceType));
        }
        else {
            return ImageUtils.toBytes(binaryBufferedImage);
        }
    }

    /**
     * Process image for color image type
     *
     * @param bufferedImage source image for processing
     * @param endDeviceType end device type for processing
     * @return processed data
     */
    private static byte[] processColorImage(BufferedImage bufferedImage, EndDevice.EndDeviceType endDeviceType) {

        //TODO: Distinguish between gray and black
        BufferedImage blackBufferedImage = ColorImageFilter.getFilterImage(bufferedImage,ColorImageFilter.FilterColor.BLACK);

        //TODO: Filter colors
        BufferedImage colorBufferedImage = ColorImageFilter.getFilterImage(bufferedImage,
                endDeviceType.getColorType().equals(EndDevice.EndDeviceType.ColorType.TERNARY_YELLOW) ?ColorImageFilter.FilterColor.YELLOW : ColorImageFilter.FilterColor.RED);

        // Both planes come from images padded the same way, so the black plane's header describes
        // either plane.
        byte[] headerBlockBytes = getBinaryHeaderBlock(blackBufferedImage);

        byte[] blackImageBlockBytes;
        byte[] colorImageBlockBytes;

        switch (endDeviceType) {
            // Each half becomes its own block, with the left half first, for both the black and
            // the color plane.
            case GRAPHIC_4_2_RED, GRAPHIC_4_2_RED_NFC, GRAPHIC_4_2_RED_243, GRAPHIC_4_2_RED_NFC_243,
                 GRAPHIC_4_2_YEL, GRAPHIC_4_2_YEL_NFC -> {

                //For BWRY-42 and BWR-42 we have to split images to left and right half
                blackImageBlockBytes = ArrayUtils.addAll(
                        getBinaryImageBlock(ImageUtils.cropHalf(blackBufferedImage, ImageUtils.CropHalf.LEFT), endDeviceType),
                        getBinaryImageBlock(ImageUtils.cropHalf(blackBufferedImage, ImageUtils.CropHalf.RIGHT), endDeviceType));

                colorImageBlockBytes = ArrayUtils.addAll(
                        getBinaryImageBlock(ImageUtils.cropHalf(colorBufferedImage, ImageUtils.CropHalf.LEFT), endDeviceType),
                        getBinaryImageBlock(ImageUtils.cropHalf(colorBufferedImage, ImageUtils.CropHalf.RIGHT), endDeviceType));
            }
            default -> {
                blackImageBlockBytes = getBinaryImageBlock(blackBufferedImage, endDeviceType);
                colorImageBlockBytes = getBinaryImageBlock(colorBufferedImage, endDeviceType);
            }
        }

        // assembly - header, then black bytes and then red or yellow bytes
        return ArrayUtils.addAll(headerBlockBytes, ArrayUtils.addAll(blackImageBlockBytes, colorImageBlockBytes));
    }

    /**
     * Process image data with indexed color image type
     *
     * @param bufferedImage source image for processing
     * @param endDeviceType end device type for processing
     * @return processed data
     */
    private static byte[] processIndexedColorImage(BufferedImage bufferedImage, EndDevice.EndDeviceType endDeviceType) {
        // the black filtered image supplies the header block
        BufferedImage blackBufferedImage = ColorImageFilter.getFilterImage(bufferedImage,ColorImageFilter.FilterColor.BLACK);
        // This returns a blank palette image. The drawImage below does the color reduction by
        // mapping each source pixel to a palette entry.
        BufferedImage colorBufferedImage = convertIndexedColorImage(bufferedImage, endDeviceType);

        // draw source image on the converted buffered image
        Graphics2D g = colorBufferedImage.createGraphics();
        g.drawImage(bufferedImage, 0, 0, null);
        g.dispose();

        byte[] headerBlockBytes = getBinaryHeaderBlock(blackBufferedImage);
        byte[] colorImageBlockBytes = getBinaryImageBlock(colorBufferedImage, endDeviceType);

        return ArrayUtils.addAll(headerBlockBytes, colorImageBlockBytes);
    }

    /**
     * Return image header block
     *
     * @param bufferedImage source image for processing
     * @return image header block
     */
    private static byte[] getBinaryHeaderBlock(BufferedImage bufferedImage) {
        byte[] ret;

        // Masking with 0xff turns a signed byte into 0..255, e.g. 0x82 (-126) becomes 130. Only
        // this byte is read, so at most 255 bytes are copied.
        byte[] imageBytes = ImageUtils.toBytes(bufferedImage);

        // byte 10 holds the low byte of the pixel data offset, i.e. the header length
        ret = Arrays.copyOf(imageBytes, imageBytes[10] & 0xff );

        return ret;
    }

    /**
     * Return image data block without headers
     *
     * @param bufferedImage source image for processing
     * @param endDeviceType end device type for processing
     * @return image data block
     */
    private static byte[] getBinaryImageBlock(BufferedImage bufferedImage, EndDevice.EndDeviceType endDeviceType) {
        byte[] imageBlock;

        int w = bufferedImage.getWidth();
        int h = bufferedImage.getHeight();

        // Dividing the width by this value gives bytes per row. For w=296 that is 37 (BINARY), 74
        // (BIT2_4C) or 148 (4-bit).
        int pixelsPerByte = switch (endDeviceType.getColorType()) {
            case BIT2_4C -> 4; // 2 bits per pixel
            case BIT4_5C, BIT4_7C -> 2; // 4 bits per pixel
            default -> 8;
        };

        // A raster that is not byte-backed throws ClassCastException here.
        byte[] data = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();

        //get image line by line without padding
        imageBlock = new byte[data.length];
        // Rows are copied bottom-up. For w=296 mono and h=128, row 127 (data bytes 4699..4735)
        // comes first. This only matches the raster if w is a multiple of pixelsPerByte, so that w
        // / pixelsPerByte equals the row stride.
        int l = 0;
        for (int x = h - 1; x >= 0; x--) {
            //fill and save the image line by line without padding
            for (int c = x * (w / pixelsPerByte); c < (x + 1) * (w / pixelsPerByte); c++, l++)
                imageBlock[l] = data[c];

        }

        return imageBlock;
    }

    /**
     * Create an empty indexed color image with the palette of the color type
     *
     * @param bufferedImage source image for processing
     * @param endDeviceType end device type for processing
     * @return indexed color image
     */
    private static BufferedImage convertIndexedColorImage(BufferedImage bufferedImage, EndDevice.EndDeviceType endDeviceType) {
        BufferedImage ret;

        // init color palette
        int[] colorMap = switch (endDeviceType.getColorType()) {
            // Palette order sets the stored pixel values, e.g. in BIT2_4C index 2 is yellow and
            // index 3 is red.
            case BIT2_4C -> new int[]{0x000000, 0xffffff, 0xffff00, 0xff0000};
            case BIT4_5C -> new int[]{0x000000, 0xffffff, 0xffff00, 0xff0000, 0xff8000};
            case BIT4_7C -> new int[]{0x000000, 0xffffff, 0x00ff00, 0x0000ff, 0xff0000, 0xffff00, 0xff8000};
            default -> throw new IllegalArgumentException("Unexpected colorType: " + endDeviceType.getColorType());
        };

        // TYPE_BYTE_BINARY packs only 1, 2 or 4 bits per pixel, so 5 or 7 colors need 4 bits. This
        // matches pixelsPerByte 2 in getBinaryImageBlock.
        int bits = colorMap.length == 4 ? 2 : 4;

        // Create indexed colour model.
        IndexColorModel colorModel = new IndexColorModel(bits, colorMap.length, colorMap, 0, false, Transparency.OPAQUE,  DataBuffer.TYPE_BYTE);

        //Resize image size to be a multiple of 8 for DataBufferByte
        ret = new BufferedImage(
            bufferedImage.getWidth() % 8 == 0 ? bufferedImage.getWidth() : bufferedImage.getWidth() + (8 - bufferedImage.getWidth() % 8),
            bufferedImage.getHeight(),
            BufferedImage.TYPE_BYTE_BINARY,
            colorModel);

        return ret;
    }

}
