/*
 * Robolectric tests of the local web server that LocalServerService starts, and of how
 * LauncherActivity and HtmlActivity use it. Each test begins with an empty settings store and no
 * process-wide server. It starts the server by running the service's queued work through
 * runServerJob, then waits with idleUntil, which runs the main looper until results from other
 * threads arrive. The handle kept in server lets tearDown shut the server down and wait until it
 * stops, so the next start can bind the port again.
 */
package com.dravanex.medical

import com.dravanex.medical.activity.HtmlActivity
import com.dravanex.medical.activity.LauncherActivity
import com.dravanex.medical.api.Api
import com.dravanex.medical.db.SystemConfigRepositoryImpl
import com.yanzhenjie.andserver.Server
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    /**
     * Holds the server the last start returned; null leaves tearDown nothing to stop.
     */
    private var server: Server? = null

    @Before
    fun setUp() {
        // Both the store and the server outlive a single test, so each is reset before the test
        // begins.
        clearStore()
        resetServer()
    }

    @After
    fun tearDown() {
        server?.shutdown()
        // Waiting until isRunning is false keeps the next start, here or in the next test, from
        // meeting a port that is still held.
        server?.let { s -> idleUntil { !s.isRunning } }
    }

    private fun startServer() {
        server = runServerJob()
    }

    @Test
    fun launcherStartsServerThenOpensHtmlActivity() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        startServer()
        // Waits until Api.h5Url points at the local server on port 9001 before fetching a page
        // from it.
        idleUntil { Api.h5Url == "http://localhost:9001/h5/medical-app/" }
        val page = URL(Api.h5Url + "index.html").readText()
        assertTrue(page, page.contains("<title>Medical</title>"))
        assertFalse(launcher.isFinishing)
        // Two seconds of main-looper time lets the launcher's delayed step run, after which it has
        // started HtmlActivity and is finishing.
        shadowOf(launcher.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(HtmlActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun secondStartInOneProcessOpensTheWebScreenAgain() {
        // Two rounds run in one process with no resetServer between them, so the second start
        // meets the server left by the first and must still serve a working page.
        repeat(2) {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
            server = runServerJob()
            idleUntil { launcher.get().isFinishing }
            val web = Robolectric.buildActivity(HtmlActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup()
            val url = shadowOf(web.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl
            assertTrue(url, URL(url).readText().contains("<title>Medical</title>"))
            web.get().onBackPressed()
            web.pause().stop().destroy()
            launcher.pause().stop().destroy()
        }
    }

    @Test
    fun appConfigUnpacksOnFirstStartAndWhenDistIsGone() {
        val dist = File(RuntimeEnvironment.getApplication().cacheDir, "dist")
        startServer()
        idleUntil { server!!.isRunning }
        assertEquals("39", SystemConfigRepositoryImpl.getStringValue("local_update_h5_version", ""))
        val page = File(dist, "h5/medical-app/index.html")
        assertTrue(page.exists())
        page.writeText("kept")
        // Overwriting the unpacked page marks it: if the next start unpacked again, the text would
        // no longer read kept.
        tearDown()
        // tearDown is called by hand to stop the server between starts within one test.
        startServer()
        idleUntil { server!!.isRunning }
        assertEquals("kept", page.readText())
        tearDown()
        // Deleting dist makes the third start unpack again, so the placeholder page returns.
        dist.deleteRecursively()
        startServer()
        idleUntil { server!!.isRunning }
        assertTrue(page.readText().contains("Placeholder"))
    }

    @Test
    fun portInUseReachesLauncherAsServerError() {
        // Holding Api.PORT open makes the server start fail, and the test passes once a log
        // message with the expected prefix appears.
        ServerSocket(Api.PORT).use {
            Robolectric.buildActivity(LauncherActivity::class.java).setup()
            ShadowLog.clear()
            startServer()
            idleUntil { ShadowLog.getLogs().any { it.msg.startsWith("本地服务初始化失败") } }
        }
        // Clearing server leaves tearDown nothing to shut down for the failed start.
        server = null
    }
}
