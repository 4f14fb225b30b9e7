package com.dravanex.medical

import android.content.Intent
import android.webkit.WebView
import com.dravanex.medical.activity.HtmlActivity
import com.dravanex.medical.activity.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Starts the app in its host, Robolectric, as Android would (README: the start command): the
 * launcher, the local server's job, then the web screen; prints what a user would get.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launch).setup().get()
        val server = runServerJob()
        try {
            idleUntil { launcher.isFinishing }
            val html = Robolectric.buildActivity(HtmlActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
            val url = shadowOf(html.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            println("HtmlActivity loaded: $url")
            println(URL(url).readText())
        } finally {
            server.shutdown()
            idleUntil { !server.isRunning }
        }
    }
}
