package com.dravanex.medical.jsbridge.apkfuns.jsbridge.module;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A module whose @JSBridgeMethod methods the page calls. Every answer carries a code, 0 for
 * success, so one callback can tell success from error.
 */
public abstract class JsStaticModule {
    private static final Gson GSON = new Gson();

    /** The WebView's context, set by the bridge. */
    public Context mContext;

    public Context getContext() {
        return mContext;
    }

    public void responseOK(JBCallback callback) {
        responseOK(callback, null);
    }

    public void responseOK(JBCallback callback, Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", 0);
        if (data != null) {
            json.add("data", GSON.toJsonTree(data));
        }
        callback.apply(json);
    }

    public void responseError(JBCallback callback, int code) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        callback.apply(json);
    }
}
