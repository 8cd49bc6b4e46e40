/*
 * A BleException with a fixed message for location being off or network location mode being
 * disabled.
 */
package com.pelnetro.smartaccesssdk.errors;

public class LocationServiceOffException extends BleException {
    public LocationServiceOffException() {
        super("Location turned off or network mode is disabled. Change to battery saving or high accuracy to enable network mode");
    }
}
