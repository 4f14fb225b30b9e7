/*
 * Collects the GATT service and characteristic UUID strings used to talk to a WSP scale, grouped
 * by service: body data, serial number, user profile, weight, time, a custom channel and Wi-Fi.
 * Each is written in full 128-bit form on the Bluetooth base UUID, with the 16-bit short value in
 * the first group.
 */
package com.dravanex.qnble.constant;

public interface WSPBleConst {
    String UUID_BODY_SERVICES = "0000181b-0000-1000-8000-00805f9b34fb";
    String UUID_BODY_NOTIFY = "00002a9c-0000-1000-8000-00805f9b34fb";
    String UUID_BODY_READ = "00002a9b-0000-1000-8000-00805f9b34fb";

    String UUID_SN_SERVICES = "0000180a-0000-1000-8000-00805f9b34fb";
    String UUID_SN_READ = "00002a25-0000-1000-8000-00805f9b34fb";

    String UUID_USER_SERVICES = "0000181c-0000-1000-8000-00805f9b34fb";
    String UUID_USER_WRITE_READ = "00002a9f-0000-1000-8000-00805f9b34fb";
    String UUID_USER_GRAND_UPDATE = "00002a8c-0000-1000-8000-00805f9b34fb";//性别
    String UUID_USER_BIRTHDAY_UPDATE = "00002a85-0000-1000-8000-00805f9b34fb";//出生日期
    String UUID_USER_AGE_UPDATE = "00002a80-0000-1000-8000-00805f9b34fb";//年龄
    String UUID_USER_HEIGHT_UPDATE = "00002a8e-0000-1000-8000-00805f9b34fb";//身高
    String UUID_USER_ALGORITHM_UPDATE = "00002aff-0000-1000-8000-00805f9b34fb";//算法

    String UUID_WEIGHT_SERVICES = "0000181d-0000-1000-8000-00805f9b34fb";
    String UUID_WEIGHT_READ = "00002a9e-0000-1000-8000-00805f9b34fb";
    String UUID_WEIGHT_NOTIFY = "00002a9d-0000-1000-8000-00805f9b34fb";

    String UUID_TIME_SERVICES = "00001805-0000-1000-8000-00805f9b34fb";
    String UUID_TIME_WRITE_READ = "00002a2b-0000-1000-8000-00805f9b34fb";

    String UUID_CUSTOMIZE_SERVICES = "0000ffe0-0000-1000-8000-00805f9b34fb";
    String UUID_USER_DEFINED_READ = "0000ffe1-0000-1000-8000-00805f9b34fb";
    String UUID_USER_DEFINED_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";

    /**
     * The Wi-Fi write and read characteristics have no service constant of their own in this
     * interface.
     */
    String UUID_WIFI_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    String UUID_WIFI_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
}
