/*
 * Sets up the application process. On Android 9 and later, attachBaseContext gives WebView a data
 * directory suffix named after the process, but only when running outside the main process.
 * onCreate then records the shared instance, initializes QNUtils and DBManger, and registers
 * lifecycle callbacks. Those callbacks keep activityList holding every HtmlActivity that has been
 * created and not yet destroyed, so other code can reach the open H5 screens through the companion
 * object.
 */
package com.dravanex.medical.application

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.dravanex.greendao.api.DBManger
import com.dravanex.medical.activity.HtmlActivity
import com.yolanda.health.qnbaselibrary.QNUtils

class BaseApplication : Application() {
    /**
     * Finds the current process name by matching this process's pid against the running app
     * processes. It returns null for a null context, when no entry matches, or when the lookup
     * throws.
     */
    private fun getProcessName(context: Context?): String? {
        context ?: return null
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses
            for (info in processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Android 9.0 起非主进程的 WebView 需使用独立的数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            initWebViewDataDirectory(this)
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun initWebViewDataDirectory(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(context)
            // The main process is named after the package, so only secondary processes get a
            // suffix. This keeps their WebView data apart from the main process's data.
            if (context.packageName != processName) {
                WebView.setDataDirectorySuffix(processName!!)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The instance is set before the libraries are initialized, so it is already available
        // while they start up.
        instance = this
        QNUtils.getInstance().init(this)
        DBManger.getInstance().init(this)
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    companion object {
        private const val TAG = "BaseApplication"
        /**
         * Stays null until onCreate runs, and only this class can assign it.
         */
        var instance: BaseApplication? = null
            private set

        /**
         * Entries are added only for HtmlActivity. Removing a destroyed activity that is not in
         * the list does nothing.
         */
        val activityList = ArrayList<Activity>()
    }

    private val activityLifecycleCallbacks: ActivityLifecycleCallbacks =
        object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is HtmlActivity) {
                    activityList.add(activity)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityList.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }
}
