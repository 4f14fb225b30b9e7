package com.dravanex.medical.jsbridge.apkfuns.jsbridge.module;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;

/**
 * A function the page passed: applying it calls that function in the page with the args as JSON.
 * The page keeps it, so it may be applied again.
 */
public class JBCallback {
    private static final Gson GSON = new Gson();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private final WebView webView;
    private final int id;

    /** A null webView gives a callback that does nothing (the page passed no function). */
    public JBCallback(WebView webView, int id) {
        this.webView = webView;
        this.id = id;
    }

    public void apply(Object... args) {
        if (webView == null) {
            return;
        }
        final String script = "QNBridge._invoke(" + id + "," + GSON.toJson(args) + ")";
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
