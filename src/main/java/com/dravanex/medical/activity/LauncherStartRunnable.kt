/*
 * Logs the switch, opens HtmlActivity with its default extras, and finishes the given launcher
 * activity.
 */
package com.dravanex.medical.activity

import com.dravanex.medical.log.QNLogUtils

private class LauncherStartRunnable(private val activity: LauncherActivity) : Runnable {
    override fun run() {
        QNLogUtils.logAndWrite("LauncherActivity 使用H5调试的服务器")
        activity.startActivity(HtmlActivity.getCallIntent(activity))
        activity.finish()
    }
}
