/*
 * Holds shared string constants for logging: a log tag, log-type labels, date patterns, the
 * external storage root path and the parameters for a cloud storage service, including an HMAC
 * algorithm name.
 */
package com.dravanex.medical.log

import android.os.Environment

object QNLogConstant {
    // LOG打印TAG标识
    val QNLOG_TAG = "debug_info"

    // 日志类型-常规日志
    val QNLOG_TYPE_COMMON = "qnlog_type_common"
    // 日志类型-ｂｌｅ日志
    val QNLOG_TYPE_BLUETOOTH = "qnlog_type_bluetooth"
    // 日志类型-网络日志
    val QNLOG_TYPE_NETWORK = "qnlog_type_network"

    // 时间格式类型
    val FORMAT_LONG = "yyyy-MM-dd HH:mm:ss"
    /**
     * QNLogUtils uses this day-only pattern to name its log files, giving one file per day.
     */
    val FORMAT_SHORT = "yyyy-MM-dd"

    //日志文件在sdcard中的路径
    val PATH = Environment.getExternalStorageDirectory().absolutePath

    // 七牛云参数
    val NAME_SPACE = "qn-log-space"
    val ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY"
    val SECRET_KEY = "YOUR_QINIU_SECRET_KEY"
    val HMAC_SHA1_ALGORITHM = "HmacSHA1"
}
