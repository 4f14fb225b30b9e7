/*
 * Integer error codes that the bridge modules pass to responseError so the web page can tell
 * failures apart. The 10xx range covers Bluetooth, location and device-connection failures, and
 * the 11xx range covers argument and unknown errors.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge

object H5ErrorConst {

    const val ERROR_LOCATION_PERMISSIONS_CLOSE = 1001 // 位置权限关闭
    const val ERROR_BLUETOOTH_CLOSE = 1002 // 蓝牙关闭
    const val ERROR_BLUETOOTH_UNKNOWN_STATE = 1003 // 未知蓝牙状态
    const val ERROR_BLUETOOTH_NO_PERMISSIONS = 1004 // 未授予蓝牙权限

    const val ERROR_STOP_SCAN = 1005 // 终止扫描失败
    const val ERROR_DISCONNECT_DEVICE = 1006 // 断开连接失败
    const val ERROR_NO_CHARACTERISTIC_VALE = 1007 // 设备未获取数据特征值
    const val ERROR_START_SCAN = 1008 // 开启扫描失败
    const val ERROR_CONNECT_DEVICE = 1009 // 连接设备失败
    const val ERROR_POSITION_CLOSE = 1010 // 未开启手机定位
    const val ERROR_BLUETOOTH_SYSTEM = 1011 // 蓝牙进入异常状态,请重启手机蓝牙
    const val ERROR_CONNECT_TIMEOUT = 1012// 蓝牙连接超时


    /**
     * Failed argument checks and caught exceptions in the bridge modules report 1102; navigateBack
     * reports 1103 when it has no Activity to finish.
     */
    const val ERROR_ARGUMENT_ILLEGAL = 1102 // 参数异常
    const val ERROR_UNKNOWN_ERROR = 1103 // 未知异常

}
