/*
 * An access-control error for an unsupported device; the two factories put the frame type or frame
 * version number that was not accepted into the message.
 */
package com.pelnetro.smartaccesssdk.errors;

public class UnsupportedDeviceException extends AccessControlServiceException {
    public UnsupportedDeviceException(String message) {
        super(message);
    }

    /**
     * For example, forFrameType(3) gives the message "Unsupported Frame Type: 3".
     */
    public static UnsupportedDeviceException forFrameType(int frameType) {
        return new UnsupportedDeviceException("Unsupported Frame Type: " + frameType);
    }

    public static UnsupportedDeviceException forFrameVersion(int frameVersion) {
        return new UnsupportedDeviceException("Unsupported Frame Version: " + frameVersion);
    }
}
