/*
 * Keeps the current and previous signal values plus a separately set override value.
 */
package com.pelnetro.smartaccesssdk.models;

public class SignalHistory {

    private int currentValue;
    private int previousValue;
    private int overrideValue;

    public int getOverrideValue() {
        return overrideValue;
    }

    public void setOverrideValue(int overrideValue) {
        this.overrideValue = overrideValue;
    }

    public void parseFlags(byte[] bytes) {
        byte flags1 = bytes[0];
        byte flags2 = bytes[1];
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int value) {
        // Shifts the old value back before storing: setting 5 then 7 leaves current 7 and previous
        // 5. Both start at 0.
        this.previousValue = this.currentValue;
        this.currentValue = value;
    }

    public int getPreviousValue() {
        return previousValue;
    }
}
