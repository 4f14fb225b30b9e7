/*
 * Bridge methods the web page calls to move between HtmlActivity screens. Each method reads "path"
 * from the JBMap and answers through resolve, or through reject with an H5ErrorConst code. Forward
 * navigation turns the optional params object into a query string before starting a new
 * HtmlActivity. Backward navigation uses the activity stack in BaseApplication.activityList, and
 * reloadApp restarts the task with a single HtmlActivity.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.module

import android.app.Activity
import android.content.Intent
import android.text.TextUtils

import com.google.gson.JsonParser
import com.dravanex.medical.activity.HtmlActivity
import com.dravanex.medical.api.Api
import com.dravanex.medical.application.BaseApplication
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBMap
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JSBridgeMethod
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsStaticModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.H5ErrorConst

class NavigateModule : JsStaticModule() {

    /**
     * Built on first use, which happens only when navigateTo passes a non-null params object.
     */
    private val mJsonParser: JsonParser by lazy { JsonParser() }

    /**
     * Joins the map from Api.constructHttpParams onto url as key=value pairs. For example, if the
     * map holds a=1 and b=x, url "p.html" becomes "p.html?a=1&b=x&", and the substring then drops
     * the trailing '&'. With an empty map the substring removes the '?' itself, so url comes back
     * unchanged.
     */
    private fun constructGetParams(url: String, obj: Any?): String {
        var newUrl: String = url
        if (obj != null) {
            // Throws if obj's text is not a JSON object, and navigateTo's catch then rejects with
            // ERROR_ARGUMENT_ILLEGAL.
            val jsonObject = mJsonParser.parse(obj.toString()).asJsonObject
            val params = Api.constructHttpParams(jsonObject)
            newUrl = "$url?"
            for (entry in params.entries) {
                newUrl += "${entry.key}=${entry.value}&"
            }
            newUrl = newUrl.substring(0, newUrl.length - 1)
        }
        return newUrl
    }

    @JSBridgeMethod
    fun navigateBack(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val path = params.getString("path")
            params.get("params")

            path?.takeIf { it.isNotEmpty() }?.let {
                val activityList = mutableListOf<Activity>()
                // Walks from the newest Activity backward and collects HtmlActivity instances
                // until it meets one whose TAG equals path; that one and everything older stay
                // open. Activities of other types are skipped, not finished. If no TAG matches,
                // every HtmlActivity in the list is collected.
                for (i in BaseApplication.activityList.size - 1 downTo 0) {
                    val activity = BaseApplication.activityList[i]
                    if (activity is HtmlActivity) {
                        if (activity.TAG == path) {
                            break
                        } else {
                            activityList.add(activity)
                        }
                    }
                }
                for (activity in activityList) {
                    activity.finish()
                }
            } ?: run {
                // A missing or empty path closes the page that hosts this module, and only an
                // Activity context can be finished.
                if (mContext is Activity) {
                    (mContext as Activity).finish()
                } else {
                    this.responseError(reject, H5ErrorConst.ERROR_UNKNOWN_ERROR)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun navigateTo(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val path = params.getString("path")
            val replace = params.getInt("replace")

            // 跳转的地址参数校验,地址为空时提示错误
            path?.takeIf { it.isNotEmpty() }?.let { newPath ->
                val params = params.get("params")
                // The shadowed name holds the URL with its query string, while path!! below is
                // still the bare path.
                val newPath = constructGetParams(newPath, params)
                // Passes both the full URL and the bare path to HtmlActivity.
                mContext.startActivity(HtmlActivity.getCallIntent(mContext, newPath, path!!))
                // replace == 1 closes the calling page after the new one starts, so it is dropped
                // from the back stack.
                if(replace==1&& mContext is Activity){
                    (mContext as Activity).finish()
                }
                // 成功回调
                responseOK(resolve)
            } ?: run {
                // 路径为空,回调错误
                responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }


    @JSBridgeMethod
    fun reloadApp(params: JBMap, resolve: JBCallback, reject: JBCallback) {

        // This method has no try/catch, so exceptions from building or starting the intent reach
        // the bridge caller instead of reject.
        val path = params.getString("path")
        path?.let {
            // A null path falls through to the run branch, so both null and "" are rejected.
            if(TextUtils.isEmpty(path)){
                responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            val intent = HtmlActivity.getCallIntent(mContext, path)
            // Together these flags clear every Activity in the task before the new HtmlActivity
            // starts, leaving it as the only screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            mContext.startActivity(intent)
            responseOK(resolve)
        } ?: run {
            // 路径为空,回调错误
            responseError(reject, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }
}
