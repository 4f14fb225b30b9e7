/*
 * Forwards page lifecycle to scripts under the module name page: the host calls onPause or
 * onResume with its WebView, and each passes its arguments to dispatch with a fixed function path.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.module;

import android.webkit.WebView;

import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JsListenerModule;

public class PageListenerModule extends JsListenerModule {

  @Override
  public String getModuleName() {
    return "page";
  }

  public static void onPause(WebView webView, Object... args) {
    dispatch("QNBridge.page.onPause", webView, args);
  }

  public static void onResume(WebView webView, Object... args) {
    dispatch("QNBridge.page.onResume", webView, args);
  }
}
