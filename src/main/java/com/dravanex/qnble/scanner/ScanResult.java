package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.BleUtils;

/**
 * One device seen by a scan: its address, signal, the name the system gives it and its
 * advertisement.
 */
public class ScanResult implements Parcelable {
    private final String mac;
    private final int rssi;
    private final String localName;
    private final ScanRecord scanRecord;

    public ScanResult(String mac, int rssi, String localName, byte[] scanRecord) {
        this.mac = mac;
        this.rssi = rssi;
        this.localName = localName;
        this.scanRecord = new ScanRecord(scanRecord);
    }

    protected ScanResult(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.createByteArray());
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    /** The name the system reports; the advertised one when it reports none. */
    public String getLocalName() {
        return localName != null ? localName : scanRecord.getDeviceName();
    }

    /** The name in the advertisement itself; the system's when it carries none. */
    public String getTruthLocalName() {
        return scanRecord.getDeviceName() != null ? scanRecord.getDeviceName() : localName;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        return "ScanResult{mac='" + mac + "', rssi=" + rssi + ", localName='" + getLocalName()
                + "', scanRecord=" + BleUtils.bytesToHexStr(scanRecord.getBytes()) + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeString(localName);
        dest.writeByteArray(scanRecord.getBytes());
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
