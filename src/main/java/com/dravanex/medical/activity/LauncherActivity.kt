/*
 * Splash screen that starts the in-app local HTTP server through ServerManager and waits for its
 * callbacks. When the server reports its IP, the server's address is stored in Api.customUrl
 * unless a test URL is already saved. Two seconds later it opens HtmlActivity and finishes. A
 * server error or stop is only logged, so the screen stays open.
 */
package com.dravanex.medical.activity

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.dravanex.medical.R
import com.dravanex.medical.api.Api
import com.dravanex.medical.db.SystemConfigRepositoryImpl
import com.dravanex.medical.log.QNLogUtils
import com.dravanex.medical.server.ServerManager
import com.torravel.overseaspub.system.constant.SystemConst

/**
 * 启动器
 */

class LauncherActivity : AppCompatActivity(), ServerManager.ServerListener {

    companion object {
        /**
         * Milliseconds to wait after the server starts before switching to HtmlActivity.
         */
        private const val FINISH_DELAY = 2000L
        private const val TAG = "LauncherActivity"
    }

    private var mServerManager: ServerManager? = null

    private fun initData(){
        QNLogUtils.logAndWrite("LauncherActivity 启动本地服务器")
        loadH5FromAppLocal()
    }

    /**
     * 打开应用内部的本地服务器
     */
    private fun loadH5FromAppLocal(){
        // The manager is registered and given this listener before the static startServer call
        // asks the server to start.
        mServerManager = ServerManager(this)
        mServerManager!!.register()
        mServerManager!!.setServerListener(this)
        ServerManager.startServer(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering and clearing the listener leave the manager with no reference to this
        // finished activity.
        mServerManager?.unRegister()
        mServerManager?.setServerListener(null)
    }

    override fun onServerError(message: String) {
        QNLogUtils.logAndWrite("本地服务初始化失败：${message}")
    }

    override fun onServerStart(ip: String) {
        QNLogUtils.logAndWrite("本地服务已经启动")
        val h5Url = "http://${ip}:${Api.PORT}"
        // A URL chosen on the settings screen, which restarts into this screen, is kept: the local
        // server's address is stored only while none is set.
        if (SystemConfigRepositoryImpl.getStringValue(SystemConst.TEST_SET_H5_URL, "").isEmpty()) {
            Api.customUrl = h5Url
        }
        QNLogUtils.logAndWrite(h5Url)
        // The Handler is created on the main thread, so the delayed switch also runs there.
        Handler().postDelayed({
            startActivity(HtmlActivity.getCallIntent(this))
            finish()
        }, FINISH_DELAY)
    }

    override fun onServerStop() {
        QNLogUtils.logAndWrite("本地服务停止")
    }
}
