package com.dravanex.qnble.constant;

/**
 * Broadcast scale types use 120 to 125 and connected double types use 130 and 131; YOLANDA_BLE_OLD
 * at 0x01 sits outside both ranges.
 */
public interface ScaleType {
    /**
     * BLE 体脂
     */
    int SCALE_BLE_DEFAULT = 100;
    /**
     * 广播单种
     */
    int SCALE_BROADCAST_SINGLE = 120;
    /**
     * 广播双种 --不需要进行UserConfig等
     */
    int SCALE_BROADCAST_DOUBLE = 121;
    /**
     * OKOK广播单种
     */
    int SCALE_BROADCAST_SINGLE_OKOK = 122;
    /**
     * FoodFit广播单种--不需要进行UserConfig等
     */
    int SCALE_BROADCAST_SINGLE_FOODIET = 123;
    /**
     * QS1广播双种
     */
    int SCALE_BROADCAST_DOUBLE_QS1 = 124;
    /**
     * Foodiet广播双种
     */
    int SCALE_BROADCAST_DOUBLE_FOODIET = 125;
    /**
     * 迎利老版本 ble 体脂秤
     */
    int YOLANDA_BLE_OLD = 0x01;
    /**
     * BLE_DOUBLE 双种连接设备
     */
    int SCALE_BLE_DOUBLE = 130;
    /**
     * wsp 双种连接设备
     */
    int SCALE_BLE_DOUBLE_WSP = 131;

    /**
     * -1 lies outside every type code above, so it cannot collide with a real scale type.
     */
    int SCALE_ERROR_COMPANY = -1;

}
