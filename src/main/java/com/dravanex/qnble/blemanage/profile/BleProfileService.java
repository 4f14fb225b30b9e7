/*
 * Defines the shared vocabulary for connection-related local broadcasts: action names, extra keys
 * and integer connection states. The class has no methods; BleProfileServiceManager uses these
 * constants when it sends broadcasts, and receivers must match on the same constants.
 */
package com.dravanex.qnble.blemanage.profile;

import androidx.core.app.JobIntentService;

//蓝牙服务抽象类
public abstract class BleProfileService extends JobIntentService {

    public static final String BROADCAST_BOND_STATE = "com.dravanex.ble.BROADCAST_BOND_STATE";
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";

    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";

    /**
     * The string value of this action drops the BROADCAST_ segment that the other actions carry,
     * so receivers should match on the constant rather than on a hand-written string.
     */
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";

    public static final String BROADCAST_BATTERY_LEVEL = "com.dravanex.ble.BROADCAST_BATTERY_LEVEL";

    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";

    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";

    public static final String EXTRA_DEVICE_NAME = "com.dravanex.ble.EXTRA_DEVICE_NAME";

    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";

    public static final String EXTRA_BOND_STATE = "com.dravanex.ble.EXTRA_BOND_STATE";

    /**
     * These two booleans travel with BROADCAST_SERVICES_DISCOVERED, and EXTRA_SERVICE_PRIMARY
     * tells whether the device was supported.
     */
    public static final String EXTRA_SERVICE_PRIMARY = "com.dravanex.ble.EXTRA_SERVICE_PRIMARY";

    public static final String EXTRA_SERVICE_SECONDARY = "com.dravanex.ble.EXTRA_SERVICE_SECONDARY";

    public static final String EXTRA_BATTERY_LEVEL = "com.dravanex.ble.EXTRA_BATTERY_LEVEL";

    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";


    /**
     * The connection states are plain ints carried in EXTRA_CONNECTION_STATE, with link loss the
     * only negative value.
     */
    public static final int STATE_LINK_LOSS = -1;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;


    private static final String TAG = "BleProfileService";
}
