package com.dravanex.medical.jsbridge.apkfuns.jsbridge.module;

import android.webkit.WebView;

import com.google.gson.Gson;

/**
 * A module the page listens to: the bridge gives it the object QNBridge.&lt;module name&gt;, on which
 * the page puts its handlers.
 */
public abstract class JsListenerModule {
    private static final Gson GSON = new Gson();

    public abstract String getModuleName();

    /**
     * Calls the page's function of that name with the args, if the page defined it.
     */
    public static void dispatch(String function, WebView webView, Object... args) {
        webView.evaluateJavascript("try{if(typeof " + function + "==='function')" + function
                + ".apply(null," + GSON.toJson(args) + ")}catch(e){}", null);
    }
}
