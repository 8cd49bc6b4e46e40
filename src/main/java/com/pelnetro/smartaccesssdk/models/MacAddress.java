/*
 * Stores a hardware address as raw bytes, parsed from a hex string with optional colons or taken
 * directly as a byte array, and formats it back as uppercase colon-separated hex. Equality and
 * hashing compare byte contents.
 */
package com.pelnetro.smartaccesssdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public class MacAddress {
    private final byte[] bytes;

    public MacAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("Address argument cannot be null");
        }

        byte[] bytesArray;
        try {
            String hex = address.replace(":", "");
            bytesArray = parseHex(hex);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid address");
        }

        this.bytes = bytesArray;
    }

    public MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    private String toHex(byte[] data) {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF".
            int v = data[i] & 0xFF;
            hexChars[i * 2] = hexDigits[v >>> 4];
            hexChars[i * 2 + 1] = hexDigits[v & 0x0F];
        }

        return new String(hexChars);
    }

    private byte[] parseHex(String str) {
        if (str.length() % 2 != 0) {
            // Odd-length input gets a leading zero: "ABC" becomes "0ABC", parsed as 0x0A and 0xBC.
            str = "0" + str;
        }

        byte[] result = new byte[str.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            result[i] = (byte) Integer.parseInt(str.substring(index, index + 2), 16);
        }

        return result;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String format() {
        String macStr = toHex(bytes);
        // The lookahead skips the final pair, so "AABBCC" becomes "AA:BB:CC" with no trailing
        // colon.
        return macStr.replaceAll("..(?!$)", "$0:");
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof MacAddress) {
            MacAddress other = (MacAddress) obj;
            return Arrays.equals(bytes, other.bytes);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @NonNull
    @Override
    public String toString() {
        return format();
    }
}
