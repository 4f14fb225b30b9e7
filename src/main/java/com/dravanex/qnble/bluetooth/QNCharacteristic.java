/*
 * Plain holder that pairs a device id with a list of Characteristic entries; toString includes
 * each entry's own toString.
 */
package com.dravanex.qnble.bluetooth;

import java.util.List;

public class QNCharacteristic {

    private String deviceId;
    /**
     * Stored and returned as given, without copying, and null until set.
     */
    private List<Characteristic> characteristics;

    public List<Characteristic> getCharacteristics() {
        return characteristics;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setCharacteristics(List<Characteristic> characteristics) {
        this.characteristics = characteristics;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "QNCharacteristic{" +
                "deviceId='" + deviceId + '\'' +
                ", characteristics=" + characteristics +
                '}';
    }
}
