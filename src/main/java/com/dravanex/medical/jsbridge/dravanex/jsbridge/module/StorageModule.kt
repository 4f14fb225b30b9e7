/*
 * Key/value storage for the web page through SystemConfigRepositoryImpl, where each entry is
 * scoped by an optional user_id. A missing or empty user_id becomes "", so pages that omit it
 * share one scope. Every failure, including invalid arguments, is reported by calling
 * responseError on resolve; reject is never called.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.module

import android.text.TextUtils

import com.google.gson.JsonObject
import com.dravanex.medical.db.SystemConfigRepositoryImpl
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBMap
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JSBridgeMethod
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsStaticModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.H5ErrorConst

class StorageModule : JsStaticModule() {

    @JSBridgeMethod
    fun clearStorage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // The request params are ignored, and the repository decides which entries this call
            // deletes.
            SystemConfigRepositoryImpl.deleteAllValueRemovable()
            responseOK(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun getStorage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val key: String? = params.getString("key")
            var userID: String? = params.getString("user_id")
            // A null or empty key skips the lookup and reports ERROR_ARGUMENT_ILLEGAL.
            key?.takeIf {
                it.isNotEmpty()
            }?.let {
                // Normalising to "" is what keeps the userID!! on the next line from throwing.
                userID = if (TextUtils.isEmpty(userID)) "" else userID
                val value = SystemConfigRepositoryImpl.getStringValue(it, "", userID!!)
                val json = JsonObject()
                // The page receives an object with a single "value" field.
                json.addProperty("value", value)
                responseOK(resolve, json)
            } ?: run {
                responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun removeStorage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val key: String? = params.getString("key")
            var userID: String? = params.getString("user_id")
            key?.takeIf {
                it.isNotEmpty()
            }?.let {
                // Applies the same "" default for user_id as getStorage, so a key saved without a
                // user can be removed without one.
                userID = if (TextUtils.isEmpty(userID)) "" else userID
                SystemConfigRepositoryImpl.deleteValueByKey(it, userID!!)
                responseOK(resolve)
            } ?: run {
                responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun setStorage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val key: String? = params.getString("key")
            val value: String? = params.getString("value")
            var userID: String? = params.getString("user_id")

            // TextUtils.isEmpty is true for null as well as "", so an empty string can never be
            // stored as a value.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
                return
            }

            userID = if (TextUtils.isEmpty(userID)) "" else userID
            // None of these !! can throw: the check above excludes null key and value, and userID
            // was just normalised.
            SystemConfigRepositoryImpl.saveValue(key!!, value!!, userID!!)
            responseOK(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }
}
