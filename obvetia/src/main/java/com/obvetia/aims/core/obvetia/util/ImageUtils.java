package com.obvetia.aims.core.obvetia.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * ImageUtils class
 */
public final class ImageUtils {

    /**
     * ImageIO format name, so toBytes always produces BMP whatever the input format was.
     */
    private static final String FORMAT_BMP = "bmp";

    public enum FlipImage {
        VERTICAL
    }

    public enum CropHalf {
        LEFT,
        RIGHT
    }

    /**
     * Return the image decoded from the given bytes (any format ImageIO reads: BMP, PNG, JPEG, GIF, ...)
     *
     * @param bytes encoded image
     * @return decoded image
     */
    public static BufferedImage toBufferedImage(byte[] bytes) {
        try {
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null, not an exception, when no reader recognises the bytes.
            if (bufferedImage == null) {
                throw new IllegalArgumentException("Unsupported image format");
            }
            return bufferedImage;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Return the given image encoded as a BMP file (file header, info header, palette, pixel data)
     *
     * @param bufferedImage source image
     * @return BMP file bytes
     */
    public static byte[] toBytes(BufferedImage bufferedImage) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // write returns false when no BMP writer accepts this image type, so an empty array is
            // never returned silently.
            if (!ImageIO.write(bufferedImage, FORMAT_BMP, baos)) {
                throw new IllegalArgumentException("No BMP writer for image type " + bufferedImage.getType());
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Return the given image rotated clockwise by the given angle, drawn on a white image of the given type
     *
     * @param bufferedImage source image
     * @param degrees rotation angle in degrees, clockwise
     * @param imageType type of the returned image (see BufferedImage.TYPE_*)
     * @return rotated image
     */
    public static BufferedImage rotateImage(BufferedImage bufferedImage, int degrees, int imageType) {
        // Rotation in radians; in Java 2D the y axis points down, so a positive angle turns
        // clockwise.
        double radians = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        // Bounding box of the rotated image. 200x100 at 90 degrees gives 100x200; 100x100 at 45
        // degrees gives 141x141.
        int rotatedWidth = (int) Math.round(width * cos + height * sin);
        int rotatedHeight = (int) Math.round(width * sin + height * cos);

        AffineTransform transform = new AffineTransform();
        // Transforms apply to the image in reverse order: move its centre to the origin, rotate,
        // then move it to the centre of the new canvas, so nothing is cut off.
        transform.translate(rotatedWidth / 2.0, rotatedHeight / 2.0);
        transform.rotate(radians);
        transform.translate(-width / 2.0, -height / 2.0);

        return drawImage(bufferedImage, transform, rotatedWidth, rotatedHeight, imageType);
    }

    /**
     * Return the given image flipped, drawn on a white image of the given type
     *
     * @param bufferedImage source image
     * @param flipImage flip direction (VERTICAL: top and bottom are swapped)
     * @param imageType type of the returned image (see BufferedImage.TYPE_*)
     * @return flipped image
     */
    public static BufferedImage flipImage(BufferedImage bufferedImage, FlipImage flipImage, int imageType) {
        // Matrix (1,0,0,-1,0,h) maps y to h - y, swapping top and bottom. The switch expression
        // must cover every constant, so a new FlipImage value needs a case here.
        AffineTransform transform = switch (flipImage) {
            case VERTICAL -> new AffineTransform(1, 0, 0, -1, 0, bufferedImage.getHeight());
        };

        return drawImage(bufferedImage, transform, bufferedImage.getWidth(), bufferedImage.getHeight(), imageType);
    }

    /**
     * Return the left or right half of the given image as a new image of the same type and color model,
     * with its own data buffer
     *
     * @param bufferedImage source image
     * @param cropHalf half to keep
     * @return cropped image
     */
    public static BufferedImage cropHalf(BufferedImage bufferedImage, CropHalf cropHalf) {
        // For an odd width the middle column is in neither half: width 101 gives half 50, LEFT
        // takes columns 0-49 and RIGHT takes 51-100.
        int halfWidth = bufferedImage.getWidth() / 2;
        int x = (cropHalf == CropHalf.LEFT) ? 0 : bufferedImage.getWidth() - halfWidth;

        WritableRaster raster = bufferedImage.getRaster().createCompatibleWritableRaster(halfWidth, bufferedImage.getHeight());
        // Shifts the source left by x so column x lands at 0; whatever falls outside the smaller
        // raster is clipped.
        raster.setRect(-x, 0, bufferedImage.getRaster());

        return new BufferedImage(bufferedImage.getColorModel(), raster, bufferedImage.isAlphaPremultiplied(), null);
    }

    //========================================================================
    // Private methods
    //========================================================================

    private static BufferedImage drawImage(BufferedImage bufferedImage, AffineTransform transform, int width, int height, int imageType) {
        // White fill first, so corners left uncovered by a rotation are white, not zero pixels.
        // Drawing also converts to imageType.
        BufferedImage ret = new BufferedImage(width, height, imageType);

        Graphics2D g = ret.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(bufferedImage, transform, null);
        g.dispose();

        return ret;
    }

}
