/*
 * Holds one Bluetooth device's id, name, signal strength, advertisement data and advertised
 * service UUIDs, and makes it Parcelable so Android can pass it between components. The setters
 * store the id and advertisement data upper-cased. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so the two must change together.
 */
package com.dravanex.qnble.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceBean implements Parcelable {

    /**
     * deviceId
     */
    private String deviceId;
    /**
     * 蓝牙名称
     */
    private String name;
    /**
     * 信号强度
     */
    private int rssi;

    /**
     * 广播数据
     */
    private String advertisData;

    /**
     * 广播
     */
    private String[] advertisServiceUUIDs;

    public DeviceBean() {
    }

    public String getAdvertisData() {
        return advertisData;
    }

    public String[] getAdvertisServiceUUIDs() {
        return advertisServiceUUIDs;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setAdvertisData(String advertisData) {
        // A null argument throws NullPointerException here; "ab:cd" is stored as "AB:CD".
        this.advertisData = advertisData.toUpperCase();
    }

    public void setAdvertisServiceUUIDs(String[] advertisServiceUUIDs) {
        this.advertisServiceUUIDs = advertisServiceUUIDs;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId.toUpperCase();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: name, deviceId, rssi, advertisData, then the UUID array.
        dest.writeString(this.name);
        dest.writeString(this.deviceId);
        dest.writeInt(this.rssi);
        dest.writeString(this.advertisData);
        dest.writeStringArray(this.advertisServiceUUIDs);
    }

    /**
     * Assigns fields directly, bypassing the setters' upper-casing, so values come back exactly as
     * written.
     */
    protected DeviceBean(Parcel in) {
        this.name = in.readString();
        this.deviceId = in.readString();
        this.rssi = in.readInt();
        this.advertisData = in.readString();
        this.advertisServiceUUIDs = in.createStringArray();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DeviceBean> CREATOR = new Parcelable.Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel source) {
            return new DeviceBean(source);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };
}
