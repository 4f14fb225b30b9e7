/*
 * Parcelable holder of a service id and a characteristic id string, so a pair can travel in an
 * Intent or Bundle. writeToParcel and the Parcel constructor must handle the two fields in the
 * same order.
 */
package com.dravanex.qnble.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

public class Characteristic implements Parcelable {

    private String serviceId;
    private String characteristicId;

    public Characteristic() {}

    public String getCharacteristicId() {
        return characteristicId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setCharacteristicId(String characteristicId) {
        this.characteristicId = characteristicId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "Characteristic{" +
                "serviceId='" + serviceId + '\'' +
                ", characteristicId='" + characteristicId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // serviceId is written first because the Parcel constructor reads it first; swapping
        // either side would exchange the two values.
        dest.writeString(this.serviceId);
        dest.writeString(this.characteristicId);
    }

    protected Characteristic(Parcel in) {
        this.serviceId = in.readString();
        this.characteristicId = in.readString();
    }

    /**
     * Rebuilds instances from a Parcel through the protected constructor, and sizes arrays for the
     * platform.
     */
    public static final Parcelable.Creator<Characteristic> CREATOR = new Parcelable.Creator<Characteristic>() {
        @Override
        public Characteristic createFromParcel(Parcel source) {return new Characteristic(source);}

        @Override
        public Characteristic[] newArray(int size) {return new Characteristic[size];}
    };
}
