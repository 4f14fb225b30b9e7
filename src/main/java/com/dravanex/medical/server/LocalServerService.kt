/*
 * Runs an AndServer HTTP server inside a JobIntentService. Each enqueued intent runs onHandleWork
 * on a worker thread, which builds the process-wide server once and then either starts it or, if
 * it is already running, reports its address straight away. Start, stop and error events reach
 * ServerManager either from the listener or from startServer. Callers therefore learn the outcome
 * through ServerManager, not from the enqueue call.
 */
package com.dravanex.medical.server

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.dravanex.medical.api.Api
import com.dravanex.medical.log.QNLogUtils
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * @description:本地服务器的Service
*/
class LocalServerService : JobIntentService() {

    companion object {
        const val JOB_ID = 100
        const val TAG = "LocalServerService"

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            // Every request uses JOB_ID, so repeated calls join one work queue for this service;
            // JobIntentService expects the same ID for a given class.
            JobIntentService.enqueueWork(context, LocalServerService::class.java, JOB_ID, intent)
        }

        // One server per process: it outlives the service instance, which is dropped after its work.
        private var mServer: Server? = null
    }

    private fun startServer() {
        if (mServer != null) {
            // A running server will not fire onStarted again, so the callback is sent here
            // directly with the bound address.
            if (mServer!!.isRunning) {
                val inetAddress: InetAddress = mServer!!.inetAddress
                // 通知桥接类启动成功
                ServerManager.onServerStart(this, inetAddress.hostAddress)
                QNLogUtils.logAndWrite("$TAG  本地服务器已启动，简单执行回调")

            } else {
                // Success or failure is reported later through the listener's onStarted or
                // onException.
                mServer?.startup()
                QNLogUtils.logAndWrite("$TAG  本地服务器准备启动中")
            }
        } else {
            QNLogUtils.logAndWrite("$TAG  startServer mServer为null")
        }
    }

    private fun stopServer() {
        mServer?.shutdown()
        QNLogUtils.logAndWrite("$TAG  本地服务器已停止")
    }

    // 所有的任务都是在这个方法里面执行
    override fun onHandleWork(intent: Intent) {
        // InetAddress.getLocalHost may throw UnknownHostException, which the catch only logs; in
        // that case no server is built or started.
        try {
            val thread = Thread.currentThread()
            QNLogUtils.logAndWrite("$TAG  执行线程:" + thread.name)
            // 创建server
            mServer = mServer ?: AndServer.serverBuilder(this)
                .inetAddress(InetAddress.getLocalHost())
                .port(Api.PORT)
                .timeout(10, TimeUnit.SECONDS)
                .listener(object : Server.ServerListener {
                    // This path reports the literal "localhost", while the already-running branch
                    // of startServer reports the server's own address.
                    override fun onStarted() {
                        QNLogUtils.logAndWrite("$TAG  本地服务器onStarted")
                        // 通知桥接类启动成功
                        ServerManager.onServerStart(this@LocalServerService, "localhost")
                    }

                    override fun onStopped() {
                        QNLogUtils.logAndWrite("$TAG  本地服务器onStopped")
                        // 通知桥接类
                        ServerManager.onServerStop(this@LocalServerService)
                    }

                    override fun onException(e: Exception) {
                        QNLogUtils.logAndWrite("$TAG  本地服务器onException")
                        // 通知桥接类
                        ServerManager.onServerError(this@LocalServerService, e.message)
                    }
                })
                .build()

            // 开启server
            startServer()
            QNLogUtils.logAndWrite("$TAG  执行完任务:" + mServer)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            QNLogUtils.logAndWrite("$TAG  执行任务时出错:$e")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        QNLogUtils.logAndWrite("$TAG  $TAG  onDestroy")
    }
}
