package com.dravanex.medical.jsbridge.dravanex.jsbridge

import android.webkit.WebView

/**
 * What the bridge's WebView clients report about the page.
 */
interface ProgressCallback {
    fun onTitle(title: String?)

    fun onReceivedError(view: WebView?)

    fun onProgress(progress: Int)

    fun onStartLoad()

    fun onPageFinished()
}
