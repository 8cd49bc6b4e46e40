package com.pelnetro.smartaccesssdk.support;

/**
 * Utilities to handle hex values.
 */
public class HexUtils {
    /**
     * Encodes the given byte array into a hex string.
     *
     * @param data the bytes to encode
     * @return hex-encoded bytes
     */
    public static String toHex(byte[] data) {
        // Always upper-case, two characters per byte: {0x0A, (byte)0xFF} gives "0AFF".
        final char[] hex = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hex[v >>> 4];
            hexChars[j * 2 + 1] = hex[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Decodes the given hex-encoded string into bytes.
     *
     * @param hex the hex string to decode
     * @return the decoded bytes
     */
    public static byte[] fromHex(String hex) {
        // An odd-length string gets a leading zero, so "ABC" decodes as "0ABC" = {0x0A, 0xBC}.
        // Characters that are not hex throw NumberFormatException.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
