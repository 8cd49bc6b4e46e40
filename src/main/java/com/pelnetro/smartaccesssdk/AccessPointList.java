/*
 * A uniqueness-keeping set of BLE device entries with linear lookups by MAC address, by id plus
 * tag, or by id alone; each lookup walks the entries in iteration order and returns null or an
 * empty list when nothing matches.
 */
package com.pelnetro.smartaccesssdk;

import com.pelnetro.smartaccesssdk.models.BleDeviceInfo;
import com.pelnetro.smartaccesssdk.models.MacAddress;
import com.pelnetro.smartaccesssdk.support.UniqueSet;

import java.util.ArrayList;
import java.util.List;

final class AccessPointList extends UniqueSet<BleDeviceInfo> {

    /**
     * Returns the first entry whose address equals key.
     */
    BleDeviceInfo findByKey(MacAddress key) {
        for (BleDeviceInfo entry : this) {
            if (entry.getAddress().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    BleDeviceInfo findByIdAndKey(String targetId, String key) {
        for (BleDeviceInfo entry : this) {
            // key.equals is called on the argument, so an entry with a null tag simply fails to
            // match, while key itself must be non-null.
            if (entry.getId().equals(targetId) && key.equals(entry.getTag())) {
                return entry;
            }
        }
        return null;
    }

    List<BleDeviceInfo> findAllById(String targetId) {
        List<BleDeviceInfo> result = new ArrayList<>();
        for (BleDeviceInfo entry : this) {
            if (entry.getId().equals(targetId)) {
                result.add(entry);
            }
        }
        return result;
    }
}
