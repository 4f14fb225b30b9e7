/*
 * Builds the WebView user-agent by appending a marker and a JSON object of screen, system, app and
 * language details to the existing user-agent string.
 */
package com.dravanex.medical.utils

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dravanex.medical.api.Api
import com.yolanda.health.qnbaselibrary.utils.QNBarUtils

/**
 * @description 页面适配 UserAgent 工具类
 */
object H5Utils {

    private val mGson: Gson by lazy {
        Gson()
    }

    fun getUserAgentString(context: Context, oldUserAgent: String): String {
        val displayMetrics = context.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        val screenWidth = displayMetrics.widthPixels
        val scale: Float = displayMetrics.density
        // px to dp
        val statusBarHeight = QNBarUtils.getStatusBarHeight()
        // Pixels divided by density give dp: a 72 px status bar at density 3.0 becomes 24.0.
        val heightDP = statusBarHeight / scale

        val json = JsonObject()
        // 状态栏高度单位是dp
        json.addProperty("status_bar_height", heightDP.toDouble())
        // 平台
        json.addProperty("platform", "android")
        // 系统类型
        json.addProperty("system", "android")
        // 系统版本：“安卓版本号_安卓对应sdk_品牌”
        val system_type: String =
            Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT + "_" + Build.BRAND
        json.addProperty("system_type", system_type)
        // 手机型号：“Android SDK built for x86, Android x64虚拟机” OR “PC”
        var cellphone_type: String? = Build.MODEL
        // A null model is reported as "PC".
        if (cellphone_type == null) {
            cellphone_type = "PC"
        }
        json.addProperty("cellphone_type", cellphone_type)

        json.addProperty("app_id", Api.APP_ID)
        json.addProperty("app_version", "1.0.2")


        // JSbridge版本
        json.addProperty("jsbridge_version", Api.JS_API)

        // The language comes from LanguageUtils and is only ever "en" or "zh-CN".
        json.addProperty("lang", LanguageUtils.fetchSystemLocale())
        // JsonObject prints compact JSON, so the result is the old agent, a space, medical-app, a
        // space, then {"status_bar_height":24.0,...} on one line.
        return "$oldUserAgent medical-app $json"
    }
}
