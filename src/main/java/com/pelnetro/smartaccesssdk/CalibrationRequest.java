/*
 * Holds one calibration attempt for a device by collecting phone RSSI samples reported back by the
 * device in fixed-size circular buffers. Once a buffer is full and steady enough, the averaged
 * values are kept as the calibration result. processPhoneRssi is called repeatedly with each batch
 * of samples, and the getters expose the result, callback and device to whoever drives the
 * attempt.
 */
package com.pelnetro.smartaccesssdk;

import com.pelnetro.smartaccesssdk.interfaces.CalibrationCallback;
import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;
import com.pelnetro.smartaccesssdk.models.payload.CalibrationSettings;
import com.pelnetro.smartaccesssdk.support.Statistics;
import com.pelnetro.smartaccesssdk.logging.LogSink;
import com.pelnetro.smartaccesssdk.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import static com.pelnetro.smartaccesssdk.logging.LogLevel.DEBUG;
import static com.pelnetro.smartaccesssdk.logging.LogLevel.INFO;

class CalibrationRequest {
    private static final String TAG = "CalibrationRequest";

    private boolean calibrated;
    private CalibrationCallback callback;
    private BleDeviceInfo device;
    /**
     * Set once the ring buffer has filled or wrapped, and cleared only by resetBuffer.
     */
    private boolean bufferFull = false;
    private int calRxDevRssi, calTxDevRssi;
    private CalibrationSettings calibrationConfig;
    /**
     * Parallel arrays indexed by bufferIndex, each getBufferSize() long.
     */
    private int[] devChannels, phoneRssis, phoneChannels;
    private int bufferIndex;
    private LogSink logSink = new LogSink();
    private Logger logger;
    private boolean calibrationEnabled;

    CalibrationRequest(BleDeviceInfo device, CalibrationCallback callback, CalibrationSettings calibrationConfig, Logger logger) {
        this.device = device;
        this.callback = callback;
        this.calibrationConfig = calibrationConfig;
        this.logger = logger;
        resetBuffer();
    }

    /**
     * All three arrays are reallocated, so collected samples are dropped, not just the index.
     */
    private void resetBuffer() {
        devChannels = new int[calibrationConfig.getBufferSize()];
        phoneRssis = new int[calibrationConfig.getBufferSize()];
        phoneChannels = new int[calibrationConfig.getBufferSize()];
        bufferIndex = 0;
        bufferFull = false;
    }

    public int getRxDevRssi() {
        return calRxDevRssi;
    }

    public CalibrationRequest setCalibrationEnabled(boolean isEnabled) {
        this.calibrationEnabled = isEnabled;
        return this;
    }

    /**
     * Returns true only when the request is calibrated. Example with buffer size 3 and limit -80:
     * samples [-60, -62] leave the buffer unfilled and return false; a later [-61] fills it, the
     * mean is -61, and if the standard deviation is within getMaxStdDev the received RSSI becomes
     * -61.
     */
    public boolean processPhoneRssi(int phoneTxDevRssi, List<Integer> responsePhoneRssi, List<Integer> responseDevReferenceChannels) {
        logger.log(TAG, DEBUG, "responsePhoneRssi: rssis: "+responsePhoneRssi.toString() +" channels: "+ responseDevReferenceChannels.toString());
        for (int i = 0; i < responsePhoneRssi.size(); i++) {
            // Wrapping before writing makes the arrays a ring buffer holding the latest
            // getBufferSize() samples.
            if (bufferIndex == calibrationConfig.getBufferSize()) {
                bufferFull = true;
                bufferIndex = 0;
            }

            // One sample at or below the limit discards the whole buffer, so a full buffer only
            // ever holds samples above the limit.
            if (responsePhoneRssi.get(i) <= calibrationConfig.getCalLimitRssi()) {
                logger.log(TAG, DEBUG, "Resetting buffer since "+ responsePhoneRssi.get(i)+" above "+ calibrationConfig.getCalLimitRssi());
                resetBuffer();
                return false;
            }

            // phoneTxDevRssi is the same for every sample in a batch and is stored alongside each
            // one.
            devChannels[bufferIndex] = phoneTxDevRssi;
            phoneRssis[bufferIndex] = responsePhoneRssi.get(i);
            phoneChannels[bufferIndex] = responseDevReferenceChannels.get(i);

            bufferIndex++;
            bufferFull = bufferFull || bufferIndex == calibrationConfig.getBufferSize();
        }

        // log the buffer
        ArrayList<Integer> toLogPhoneRssiList = new ArrayList<>();
        ArrayList<Integer> toLogDevChannels = new ArrayList<>();

        // Lists are built from whole arrays; before the buffer is full they include unwritten
        // zeros, but then they are only logged.
        for (int i = 0; i < phoneRssis.length; i++) {
            toLogPhoneRssiList.add(phoneRssis[i]);
            toLogDevChannels.add(devChannels[i]);
        }
        logger.log(TAG, DEBUG, "Phone rssi buffer: "+ toLogPhoneRssiList.toString());

        if (!bufferFull) {
            return false;
        }

        logger.log(TAG, DEBUG, "Buffer full");
        double phoneRssiCalculated = Statistics.mean(toLogPhoneRssiList);
        double rssiStdDeviation = Statistics.standardDeviation(toLogPhoneRssiList);

        logger.log(TAG, DEBUG, "Standard deviation: "+ rssiStdDeviation);

        // Too noisy: the previous calibrated value is returned, so a request that was already
        // calibrated still reports true.
        if (rssiStdDeviation > calibrationConfig.getMaxStdDev()) {
            logger.log(TAG, DEBUG, "Not calibrated: Standard deviation high");
            return calibrated;
        }

        logger.log(TAG, DEBUG, "Stable Rssi: "+ (int) phoneRssiCalculated);

        if (phoneRssiCalculated > calibrationConfig.getCalLimitRssi()) {

            // The casts truncate toward zero, so a mean of -61.5 is stored as -61.
            calTxDevRssi = (int)Statistics.mean(toLogDevChannels);
            calRxDevRssi = (int) phoneRssiCalculated;
            calibrated = true;
            logger.log(TAG, INFO, "Calibrated: calRxDevRssi: "+ calRxDevRssi + ", calTxDevRssi: "+ calTxDevRssi + ", rxRefRssi: "+ device.getCalRssiAverage() + ", txRefRssi: "+ device.getTxRssiAverage());
            return calibrated;
        }

        return calibrated;
    }

    public int getTxDevRssi() {
        return calTxDevRssi;
    }

    public CalibrationCallback getCallback() {
        return callback;
    }

    public BleDeviceInfo getDevice() {
        return device;
    }

    public LogSink getLogSink() {
        return logSink;
    }

    public boolean isCalibrationEnabled() {
        return calibrationEnabled;
    }
}
