package com.dravanex.qnble.blemanage.constant;

import java.util.UUID;

/**
 * State values differ from names (DISCONNECTED is "disconnect"), so compare via constants. In
 * UUID_EXPAND, XXXX takes a 16-bit UUID, e.g. 180D.
 */
public class BleConst {

    /**
     * 正在连接
     */
    public static final String CONNECT_STATE_CONNECTING = "connecting";
    /**
     * 已经连接
     */
    public static final String CONNECT_STATE_CONNECTED = "connected";

    /**
     * 正在断开连接
     */
    public static final String CONNECT_STATE_DISCONNECTING = "disconnecting";

    /**
     * 断开连接
     */
    public static final String CONNECT_STATE_DISCONNECTED = "disconnect";

    /**
     * 连接错误，或者连接失败
     */
    public static final String CONNECT_STATE_ERROR = "connectFail";

    public static final String CONNECT_STATE_TIMEOUT_ERROR = "timeout_error";


    public static final String CONNECT_STATE_SYSTEM_ERROR = "system_error";

    /**
     * 标准UUID扩展
     */
    public static final String UUID_EXPAND = "0000XXXX-0000-1000-8000-00805f9b34fb";

    /**
     * Scale services: the custom ffe0 service of WSPBleConst, the fff0 service that its fff1/fff2
     * characteristics belong to, and feb3, the 16-bit service id that the Bluetooth SIG's
     * assigned numbers give Taobao (Alibaba, whose company id 01a8 ScaleBleUtils checks).
     */
    public static final UUID UUID_IBT_SERVICES = UUID.fromString(UUID_EXPAND.replace("XXXX", "ffe0"));
    public static final UUID UUID_IBT_SERVICES_1 = UUID.fromString(UUID_EXPAND.replace("XXXX", "fff0"));
    public static final UUID UUID_ALI_SERVICES = UUID.fromString(UUID_EXPAND.replace("XXXX", "feb3"));


}
