package com.obvetia.aims.core.obvetia.util;

import com.obvetia.aims.core.entity.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Stateless static helpers that pair with Content.CompressionType.DEFLATE.
 */
public final class DeflateCompressor {

    /**
     * Return Content.CompressionType.DEFLATE.
     *
     * @return compression type
     */
    public static Content.CompressionType getCompressionType() {
        return Content.CompressionType.DEFLATE;
    }

    /**
     * Return the compressed data of the given byte array with deflate algorithm
     *
     * @param source byte array containing data to compress
     * @return byte array of compressed data
     * @throws IOException
     */
    public static byte[] compressData(byte[] source) throws IOException {
        // A new Deflater at the default level on each call, since the overload below ends the one
        // it is given.
        return compressData(source, new Deflater());
    }

    /**
     * Return the compressed data of the given byte array with deflate algorithm and given configuration
     *
     * @param source byte array containing data to compress
     * @param deflater Deflate configuration, ended once the data is compressed
     * @return byte array of compressed data
     * @throws IOException
     */
    public static byte[] compressData(byte[] source, Deflater deflater) throws IOException {
        byte[] ret = null;

        try (
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater)
        ) {

            dos.write(source);
            // finish() pushes the last compressed block into baos; reading the buffer before it
            // would give truncated output.
            dos.finish();
            ret = baos.toByteArray();

        } finally {
            // Frees the Deflater's native memory even when writing fails, so a Deflater passed in
            // cannot be reused afterwards.
            deflater.end();
        }

        return ret;
    }

    /**
     * Return the decompressed data of the given byte array
     *
     * @param source byte array containing data to decompress
     * @return byte array of decompressed data
     * @throws IOException
     */
    public static byte[] decompressData(byte[] source) throws IOException {
        byte[] ret = null;

        try (
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InflaterOutputStream ios = new InflaterOutputStream(baos)
        ) {

            ios.write(source);
            // Writes any remaining inflated bytes; truncated or corrupt input raises an
            // IOException here or in write().
            ios.finish();
            ret = baos.toByteArray();

        }

        return ret;
    }

}
