/*
 * Checks in a fixed order that Bluetooth is enabled, location permission is granted and the
 * location service is on. It returns false with the error code of the first check that fails, so
 * later checks are not run, or true and 0 when all three pass.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge

import android.content.Context

import com.dravanex.qnble.utils.BleUtils
import com.dravanex.qnble.utils.QNLogUtils

object JsLogicUtils {

    const val TAG = "JsLogicUtils"
    fun checkBleReady(context: Context): Pair<Boolean,Int> {
        if (!BleUtils.isEnable(context)) {
            QNLogUtils.log(TAG, "未开启蓝牙!!!")
            return Pair(false, H5ErrorConst.ERROR_BLUETOOTH_CLOSE)
        }

        // 检查定位权限状态
        if (!BleUtils.hasLocationPermission(context)) {
            QNLogUtils.log(TAG, "未授予蓝牙定位权限!!!")
            return Pair(false, H5ErrorConst.ERROR_LOCATION_PERMISSIONS_CLOSE)
        }

        // 检查定位服务状态
        if (!BleUtils.isLocationOpen(context)) {
            QNLogUtils.log(TAG, "定位开关未打开!!!")
            return Pair(false, H5ErrorConst.ERROR_POSITION_CLOSE)
        }

        // 0 lies outside the H5ErrorConst codes, so it marks success.
        return Pair(true, 0)
    }
}
