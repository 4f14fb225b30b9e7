/*
 * Bridge module that passes the page's on_resume and on_pause callbacks to the Html5Listener
 * supplied at construction and then resolves. Either callback may be null, since the listener's
 * parameters are nullable. Any exception is reported as ERROR_ARGUMENT_ILLEGAL by calling
 * responseError on resolve.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.module

import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBMap
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JSBridgeMethod
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsStaticModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.H5ErrorConst
import com.dravanex.medical.jsbridge.dravanex.jsbridge.listener.Html5Listener

class SystemModule(private val html5Listener: Html5Listener) : JsStaticModule() {

    @JSBridgeMethod
    fun registerLifeCycleEvent(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val onResume = params.getCallback("on_resume")
            val onPause = params.getCallback("on_pause")
            html5Listener.onRegisterLifeCycleEvent(onResume, onPause)
            responseOK(resolve)
        } catch (e: Exception) {
            // The exception is neither printed nor rethrown here.
            responseError(resolve, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL)
        }
    }
}
