/*
 * Holds the app's fixed identifiers, resolves the base URL of the H5 pages and flattens JSON
 * objects into string request parameters. The URL is kept in the config store through
 * SystemConfigRepositoryImpl under SystemConst.TEST_SET_H5_URL. The customUrl setter writes that
 * key with the relative H5 path appended. h5Url reads the key back and falls back to the built-in
 * domain plus the relative path when nothing usable is stored.
 */
package com.dravanex.medical.api

import android.text.TextUtils
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.torravel.overseaspub.system.constant.SystemConst
import com.dravanex.medical.db.SystemConfigRepositoryImpl

object Api {
    const val PORT = 9001
    const val APP_ID = "Medical"
    const val JSBRIDGE_REVISION = "39"

    const val JS_API = "1"

    /** 域名基础地址 */
    const val H5_SERVER_DOMAIN = "http://192.168.2.233:9091"
    const val RELATIVE_H5_URL = "/h5/medical-app/"

    /**
     * Flattens a JSON object into string parameters. Array and null values are skipped, a nested
     * object becomes its JSON text, and keys whose string value is empty are left out.
     */
    fun constructHttpParams(jsonObject: JsonObject): Map<String, String> {
        val contentValues: MutableMap<String, String> = HashMap()
        val iterator: MutableIterator<Map.Entry<String, JsonElement>> = jsonObject.entrySet().iterator()

        while (iterator.hasNext()) {
            val element = iterator.next()
            val jsonElement = element.value
            if (jsonElement != null && !jsonElement.isJsonNull && !jsonElement.isJsonArray) {
                when {
                    jsonElement.isJsonObject -> {
                        contentValues[element.key] = jsonElement.asJsonObject.toString()
                    }

                    // Only JSON primitives reach this branch, because null, array and object
                    // values were handled above. For example, {"a":"", "b":3} yields only b="3".
                    !TextUtils.isEmpty(
                        jsonElement.asString
                    ) -> {
                        contentValues[element.key] = jsonElement.asString
                    }
                }
            }
        }
        return contentValues
    }

    val h5Url: String get() {
        val configCustomUrl =
            SystemConfigRepositoryImpl.getStringValue(SystemConst.TEST_SET_H5_URL, "")
        // A stored empty string counts as unset, so the default URL is used.
        return if (configCustomUrl.isNotEmpty()) {
            configCustomUrl
        } else {
            "$H5_SERVER_DOMAIN$RELATIVE_H5_URL"
        }
    }

    var customUrl: String
        get() = h5Url
        set(url) {
            // The caller passes only the base, so "X" is stored as "X/h5/medical-app/" and
            // returned unchanged by h5Url.
            val resultUrl = "${url}$RELATIVE_H5_URL"
            SystemConfigRepositoryImpl.saveValue(SystemConst.TEST_SET_H5_URL, resultUrl)
            // Reads the value back from storage and logs it at error level under the tag
            // "AppConfig".
            Log.e(
                "AppConfig",
                SystemConfigRepositoryImpl.getStringValue(SystemConst.TEST_SET_H5_URL, "")
            )
        }
}
