/*
 * Reads the device language and narrows it to "en" or "zh-CN".
 */
package com.dravanex.medical.utils

import android.os.Build
import android.os.LocaleList

import java.util.Locale

/**
 * 多语言相关设置工具类
 */
object LanguageUtils {

    /**
     * 获取当前系统语言类型 默认回传中文 zh-CN
     */
    @JvmStatic
    fun fetchSystemLocale(): String {
        // Only "en" maps to itself; any other language, such as "fr", gives "zh-CN".
        return when (getSystemLocale().language) {
            "en" -> "en"
            else -> "zh-CN"
        }
    }

    /**
     * 获取当前系统语言类型
     */
    @JvmStatic
    fun getSystemLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 on, the first entry of the user's locale preference list is used.
            LocaleList.getDefault()[0]
        } else Locale.getDefault()
    }
}
