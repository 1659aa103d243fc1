/*
 * Reduces an image to one bit per pixel, keeping only pixels of a chosen color. filterRGB maps
 * each matching pixel to 0, whose alpha is zero, and every other pixel to opaque white.
 * getFilterImage runs the filter through a FilteredImageSource and draws the result onto a
 * zero-filled binary image, so matched pixels stay black there.
 */
package com.obvetia.aims.core.obvetia.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * A filter that turns pixels of the chosen color black and all other pixels white
 */
public class ColorImageFilter extends RGBImageFilter {

    private FilterColor filterColor;

    public enum FilterColor {
        BLACK,
        RED,
        GREEN,
        BLUE,
        YELLOW
    }

    public ColorImageFilter(FilterColor filterColor) {
        this.filterColor = filterColor;
        // The result depends only on the color, never on x or y, so for indexed sources the filter
        // may be applied to the palette entries instead of each pixel.
        this.canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb) {

        boolean filter = false;

        // Alpha bits are dropped. For example, 0xFFC04040 gives red 0xC0, green 0x40 and blue
        // 0x40, which matches RED because red is above 0x80 and green is below 0x7F.
        int red = (rgb & 0xff0000) >> 16;
        int green = (rgb & 0xff00) >> 8;
        int blue = rgb & 0xff;

        switch (filterColor) {
            case RED:
                filter = red > 0x80 && (green < 0x7F || blue < 0x7F);
                break;
            case GREEN:
                filter = red == 0 && green > 0xF0 && blue == 0;
                break;
            case BLUE:
                filter = red == 0 && green == 0 && blue > 0xF0;
                break;
            case YELLOW:
                filter = red > 0x7F  && green > 0x7F && blue < 0x50;
                break;
            case BLACK:
                filter = red < 0x7F && green < 0x7F && blue < 0x7F;
                break;
        }

        return filter ? 0 : 0xffffffff;
    }

    /**
     * Width is padded up to a multiple of 8, so 250 becomes 256. The extra columns are never drawn
     * and stay black.
     */
    public static BufferedImage getFilterImage(BufferedImage image, FilterColor filterColor) {

        //Create filter
        Image filteredImage =  Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new ColorImageFilter(filterColor)));

        //Resize image size to be a multiple of 8 for DataBufferByte
        BufferedImage filterBufferedImage = new BufferedImage(image.getWidth() % 8 == 0 ? image.getWidth() : image.getWidth() + (8 - image.getWidth() % 8),
                image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

        Graphics2D g = filterBufferedImage.createGraphics();
        g.drawImage(filteredImage, 0, 0, null);
        g.dispose();

        return filterBufferedImage;
    }

}
