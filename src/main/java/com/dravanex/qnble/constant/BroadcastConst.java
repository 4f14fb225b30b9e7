/*
 * Holds the fixed values used when reading scale advertisement data: hex-string prefixes that
 * identify each broadcast format, the two markers that tell QS1 test frames from production-test
 * frames, a weight ratio, a 5 000 ms connection timeout and the unit codes 0 to 3 a module
 * reports.
 */
package com.dravanex.qnble.constant;

/**
 * As interface fields these are implicitly public static final, so callers read them without
 * implementing the interface.
 */
public interface BroadcastConst {
    /**
     * MI设备广播前缀的长度
     */
    String MANUFACTURER_DATA_PREFIX = "0201060609";
    /**
     * QS1数据前缀
     */
    String MANUFACTURER_DATA_PREFIX_QS1 = "0201061BFF";

    /**
     * 上报体重倍率
     */
    double BROADCAST_WEIGHT_RATIO           = 100.0;
    /**
     * 测试数据标识符 AABB
     */
    String MARK_QS1_PREFIX                  = "AABB";
    /**
     * 产测数据标识符 AACC
     */
    String MARK_QS1_ST_PREFIX               = "AACC";
    /**
     * FOODFIET设备广播前缀的长度
     */
    String FOODFIET_MANUFACTURER_DATA_PREFIX = "7A5F";
    /**
     * 双种设备广播前缀
     */
    String FOODIET_DOUBLE_MANUFACTURER_DATA_PREFIX = "7A60";

    /**
     * OkOk广播前缀的长度
     */
    String OKOK_MANUFACTURER_DATA_PREFIX = "AA75";
    /**
     * 连接超时时间
     */
    long TIME_CONNECTED_OUT_MILLS = 5 * 1000L;

    /**
     * 0：模块端-状态和体重
     */
    int UNIT_ST_BROADCAST = 0;
    /**
     * 1：模块段-公斤
     */
    int UNIT_KG_BROADCAST = 1;
    /**
     * 2：模块端-lb
     */
    int UNIT_LB_BROADCAST = 2;
    /**
     * 3：模块端-斤
     */
    int UNIT_JIN_BROADCAST = 3;
    /**
     * 广播体脂的数据前缀
     */
    String ADVERTISE_SCAN_DATA_UUID_PREFIX = "fefe";
    /**
     * 去掉所需数据，后面空余的0不要
     */
    String ADVERTISE_SCAN_DATA_UUID_SUFFIX = "0000000000";
}
