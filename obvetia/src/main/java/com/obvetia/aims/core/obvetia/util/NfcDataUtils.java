package com.obvetia.aims.core.obvetia.util;

public class NfcDataUtils {

    public static final String DEFAULT_NFC_URL = "";

    /**
     * Generate NFC data.
     *
     * @param url NFC content url
     * @return NFC data block
     */
    public static byte[] makeNFCdata(String url) {
        String[] parts = url.split("://", -1);
        byte nDefIdCode;
        String uri;

        if (parts[0].equalsIgnoreCase("http")) {
            if (parts[1].regionMatches(true, 0, "www.", 0, 4))
            {
                nDefIdCode = 0x01;
                uri = parts[1].substring(4, parts[1].length());
            } else {
                nDefIdCode = 0x03;
                uri = parts[1];
            }
        } else if (parts[0].equalsIgnoreCase("https")) {
            if (parts[1].regionMatches(true, 0, "www.", 0, 4))
            {
                nDefIdCode = 0x02;
                uri = parts[1].substring(4, parts[1].length());
            } else {
                nDefIdCode = 0x04;
                uri = parts[1];
            }
        } else {
            // Without an http or https scheme, the whole url is stored under code 0x00.
            nDefIdCode = 0x00;
            uri = url;
        }

        byte[] nDefUri = uri.getBytes();

        // Capping the URI at 250 bytes keeps the TLV length, 250 + 5 = 255, within one byte.
        // Longer URIs give a single zero byte.
        if (nDefUri.length > 250) {
            byte[] ret = new byte [1];
            ret[0] = 0x00;
            return ret;
        }

        byte[] tlvMsg = new byte[nDefUri.length+8];

        tlvMsg[0] = 0x03;
        tlvMsg[1] = (byte)(nDefUri.length + 5);
        tlvMsg[2] = (byte)0xD1;
        tlvMsg[3] = 0x01;
        tlvMsg[4] = (byte)(nDefUri.length + 1);
        tlvMsg[5] = 0x55;
        tlvMsg[6] = nDefIdCode;

        int i = 0;
        for (i = 0; i < nDefUri.length; i++) {
            tlvMsg[i+7] = nDefUri[i];
        }

        tlvMsg[i+7] = (byte)0xFE;

        return tlvMsg;
    }

    /**
     * Generate combined NFC data.
     *
     * @param nfcData NFC data block
     * @param compressedNFCdata compressed NFC data block
     * @param compressedContentData compressed content data block
     * @return combined NFC data block
     */
    public static byte[] getCombinedNFCData(byte[] nfcData, byte[] compressedNFCdata, byte[] compressedContentData) {
        // The header holds the compressed NFC length and then nfcData's length, each big-endian
        // and keeping only its low 16 bits. For example, 20 and 19 give 00 14 00 13, and the
        // content starts at index 24.
        byte[] zipbyteArray = new byte[compressedNFCdata.length + compressedContentData.length + 4];

        zipbyteArray[0] = (byte) ((compressedNFCdata.length >>> 8) & 0xff);
        zipbyteArray[1] = (byte) ((compressedNFCdata.length >>> 0) & 0xff);
        zipbyteArray[2] = (byte) ((nfcData.length >>> 8) & 0xff);
        zipbyteArray[3] = (byte) ((nfcData.length >>> 0) & 0xff);

        int len = 4;
        for (int i=0; i < compressedNFCdata.length; i++, len++) {
            zipbyteArray[i+4]  = compressedNFCdata[i];
        }

        for (int i=0; i < compressedContentData.length; i++) {
            zipbyteArray[i + len] = compressedContentData[i];
        }

        return zipbyteArray;
    }

}
