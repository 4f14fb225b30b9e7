/*
 * Builds the bridge in the constructor. It indexes every annotated method of each JsStaticModule
 * by name, gives each module the WebView's context, and collects listener module names. It then
 * registers NativeInterface and installs clients that forward load events to the ProgressCallback.
 * The script from bridgeScript runs when each page finishes, and the page's calls come back
 * through NativeInterface.call, which looks the method up in the shared map.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBMap
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JSBridgeMethod
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsListenerModule
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsStaticModule
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.lang.reflect.Method

/**
 * Joins the page and the native modules. Once a page has loaded it defines window.QNBridge: a
 * function per @JSBridgeMethod, QNBridge.<method>(params, resolve, reject), and an object per
 * JsListenerModule, QNBridge.<module name>. A call reaches [NativeInterface.call] with every
 * function of it replaced by a callback id, and runs the method on the main thread.
 */
class QNJsbridge(
    private val webView: WebView,
    private val progressCallback: ProgressCallback,
    vararg modules: Any
) {
    /**
     * Keyed by the bare method name, so a later method with the same name, from any module,
     * replaces an earlier entry.
     */
    private val methods = HashMap<String, Pair<JsStaticModule, Method>>()
    private val listenerNames = ArrayList<String>()
    private val handler = Handler(Looper.getMainLooper())

    init {
        for (module in modules) {
            if (module is JsStaticModule) {
                module.mContext = webView.context
                // javaClass.methods lists public methods only, inherited ones included, so a
                // non-public annotated method is never registered. Each registered method must
                // take (JBMap, JBCallback, JBCallback), the arguments call passes.
                module.javaClass.methods.filter { it.isAnnotationPresent(JSBridgeMethod::class.java) }
                    .forEach { methods[it.name] = Pair(module, it) }
            } else if (module is JsListenerModule) {
                listenerNames.add(module.moduleName)
            }
        }
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(NativeInterface(), INTERFACE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressCallback.onStartLoad()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs on every finished page, since a new page starts without window.QNBridge.
                // The script reuses an existing QNBridge object and keeps any listener object the
                // page already filled.
                webView.evaluateJavascript(bridgeScript(), null)
                progressCallback.onPageFinished()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures are reported, so a failed subresource does not mark the
                // page as failed; a null request is treated as the main frame.
                if (request == null || request.isForMainFrame) {
                    progressCallback.onReceivedError(view)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressCallback.onProgress(newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                progressCallback.onTitle(title)
            }
        }
    }

    /** The script that defines window.QNBridge for the page. */
    private fun bridgeScript(): String {
        val gson = Gson()
        // wrap walks the call deeply, stores each function in cbs under the next seq number and
        // sends the string __cb:<n> in its place. JBMap.getCallback turns that string back into a
        // JBCallback that calls B._invoke(n, args). For example, when params holds no function,
        // the first call's resolve becomes "__cb:1" and its reject "__cb:2". An absent reject is
        // dropped by JSON.stringify.
        return """(function(){var n=window.$INTERFACE_NAME,cbs={},seq=0,B=window.QNBridge=window.QNBridge||{};
function wrap(v){if(typeof v==='function'){cbs[++seq]=v;return '${JBMap.CALLBACK_PREFIX}'+seq;}
if(v&&typeof v==='object'){var o=Array.isArray(v)?[]:{};for(var k in v)o[k]=wrap(v[k]);return o;}return v;}
B._invoke=function(id,args){var f=cbs[id];if(f)f.apply(null,args);};
${gson.toJson(methods.keys)}.forEach(function(m){B[m]=function(p,res,rej){n.call(m,JSON.stringify(wrap({params:p||{},resolve:res,reject:rej})));};});
${gson.toJson(listenerNames)}.forEach(function(l){B[l]=B[l]||{};});})();"""
    }

    inner class NativeInterface {
        /** A call from the page; the method runs on the main thread. */
        @JavascriptInterface
        fun call(method: String, json: String) {
            // Posted to the main thread because JavaScript interface calls arrive on a WebView
            // background thread. A method name missing from the map is dropped with no answer to
            // the page.
            handler.post {
                val target = methods[method] ?: return@post
                val call = JBMap(webView, JsonParser.parseString(json).asJsonObject)
                // Absent or non-object params still give the method an empty JBMap, never null.
                val params = call.getJBMap("params") ?: JBMap(webView, com.google.gson.JsonObject())
                target.second.invoke(target.first, params, callback(call, "resolve"), callback(call, "reject"))
            }
        }

        /**
         * A missing key, or one not holding a callback id, yields JBCallback(null, 0), so every
         * method can answer without a null check.
         */
        private fun callback(call: JBMap, key: String): JBCallback = call.getCallback(key) ?: JBCallback(null, 0)
    }

    companion object {
        const val INTERFACE_NAME = "QNJsbridgeNative"
    }
}
