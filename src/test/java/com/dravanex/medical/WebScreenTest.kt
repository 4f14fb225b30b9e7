/*
 * Robolectric tests of HtmlActivity's WebView and its JavaScript bridge, and of
 * SettingH5UrlActivity. Pages are opened with the intent from HtmlActivity.getCallIntent. The call
 * helper drives the bridge as a page would: it passes a method name and JSON to the
 * NativeInterface registered under QNJsbridge.INTERFACE_NAME, runs the main looper, then reads
 * back the last script the WebView evaluated. A callback id sent as __cb:N comes back as
 * QNBridge._invoke(N,[...]). setUp empties the store, clears BaseApplication.activityList and
 * points Api.customUrl at port 9001, so every page URL is predictable.
 */
package com.dravanex.medical

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dravanex.medical.activity.HtmlActivity
import com.dravanex.medical.activity.LauncherActivity
import com.dravanex.medical.activity.SettingH5UrlActivity
import com.dravanex.medical.api.Api
import com.dravanex.medical.application.BaseApplication
import com.dravanex.medical.jsbridge.dravanex.jsbridge.QNJsbridge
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        clearStore()
        BaseApplication.activityList.clear()
        Api.customUrl = "http://localhost:9001"
    }

    /**
     * An empty url means the default page under Api.h5Url; navigateBack finds its target page by
     * the tag, as navigateToBackAndReload shows.
     */
    private fun open(url: String = "", tag: String = "index.html"): ActivityController<HtmlActivity> =
        Robolectric.buildActivity(HtmlActivity::class.java, HtmlActivity.getCallIntent(app, url, tag)).setup()

    private fun HtmlActivity.web(): WebView = findViewById(R.id.webView)

    /** Calls a bridge method as the page does and returns the script the answer evaluated. */
    private fun HtmlActivity.call(method: String, json: String): String {
        val bridge = shadowOf(web()).getJavascriptInterface(QNJsbridge.INTERFACE_NAME) as QNJsbridge.NativeInterface
        bridge.call(method, json)
        // Idling the main looper lets an answer delivered through it run before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(web()).lastEvaluatedJavascript
    }

    @Test
    fun htmlActivityLoadsItsUrlAndDefinesTheBridge() {
        val activity = open().get()
        val web = shadowOf(activity.web())
        assertEquals("http://localhost:9001/h5/medical-app/index.html", web.lastLoadedUrl)
        // The user agent carries a medical-app marker followed by JSON that includes the status
        // bar height.
        assertTrue(activity.web().settings.userAgentString.contains(" medical-app {\"status_bar_height\""))
        // onPageFinished is invoked by hand because no real page loads; the script it evaluates
        // holds the bridge's JavaScript side.
        web.webViewClient.onPageFinished(activity.web(), web.lastLoadedUrl)
        val script = web.lastEvaluatedJavascript
        listOf("navigateTo", "setStorage", "registerLifeCycleEvent", "addListener", "openBluetoothAdapter", "\"page\"")
            .forEach { assertTrue(it, script.contains(it)) }
        // An absolute URL is loaded as given, while a relative one such as b.html is appended to
        // Api.h5Url.
        assertEquals("https://example.test/a.html", shadowOf(open("https://example.test/a.html").get().web()).lastLoadedUrl)
        assertEquals("http://localhost:9001/h5/medical-app/b.html", shadowOf(open("b.html").get().web()).lastLoadedUrl)
        // testBtn opens the URL settings screen.
        activity.findViewById<Button>(R.id.testBtn).performClick()
        assertEquals(SettingH5UrlActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storageThroughTheBridge() {
        val activity = open().get()
        // The number after __cb: becomes the first argument of QNBridge._invoke, followed by the
        // result array.
        assertEquals("QNBridge._invoke(1,[{\"code\":0}])", activity.call("setStorage", """{"params":{"key":"k","value":"v","user_id":"7"},"resolve":"__cb:1"}"""))
        assertEquals("QNBridge._invoke(2,[{\"code\":0,\"data\":{\"value\":\"v\"}}])", activity.call("getStorage", """{"params":{"key":"k","user_id":"7"},"resolve":"__cb:2"}"""))
        activity.call("removeStorage", """{"params":{"key":"k","user_id":"7"},"resolve":"__cb:3"}""")
        // After removeStorage, the key reads back as an empty value rather than an error.
        assertTrue(activity.call("getStorage", """{"params":{"key":"k","user_id":"7"},"resolve":"__cb:4"}""").contains("{\"value\":\"\"}"))
        assertEquals("QNBridge._invoke(5,[{\"code\":0}])", activity.call("clearStorage", """{"resolve":"__cb:5"}"""))
        // An empty key is refused with code 1102 instead of being stored.
        assertEquals("QNBridge._invoke(6,[{\"code\":1102}])", activity.call("setStorage", """{"params":{"key":"","value":"v"},"resolve":"__cb:6"}"""))
    }

    @Test
    fun navigateToBackAndReload() {
        val first = open(tag = "a").get()
        // The null value is dropped from the query and the nested object is written as JSON,
        // giving p.html?a=1&o={"b":2}; the path also becomes the new page's tag.
        first.call("navigateTo", """{"params":{"path":"p.html","params":{"a":"1","n":null,"o":{"b":2}}},"resolve":"__cb:1"}""")
        val next = shadowOf(first).nextStartedActivity
        assertEquals("p.html?a=1&o={\"b\":2}", next.getStringExtra(HtmlActivity.EXTRA_H5_URL))
        assertEquals("p.html", next.getStringExtra(HtmlActivity.EXTRA_H5_TAG))
        // Without replace, the calling page stays open.
        assertFalse(first.isFinishing)
        val second = open(tag = "b").get()
        val third = open(tag = "c").get()
        // navigateBack to tag a finishes the pages opened above it, here b and c, and leaves a
        // open.
        third.call("navigateBack", """{"params":{"path":"a"}}""")
        assertTrue(second.isFinishing && third.isFinishing)
        assertFalse(first.isFinishing)
        // reloadApp starts the page in a new task that clears the old one.
        first.call("reloadApp", """{"params":{"path":"r.html"}}""")
        val reload = shadowOf(first).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, reload.flags)
        // replace = 1 makes navigateTo finish the calling page.
        first.call("navigateTo", """{"params":{"path":"q.html","replace":1}}""")
        assertTrue(first.isFinishing)
    }

    @Test
    fun lifecycleEventsReachThePage() {
        val controller = open()
        val activity = controller.get()
        // Registers callback ids 8 for resume and 9 for pause.
        activity.call("registerLifeCycleEvent", """{"params":{"on_resume":"__cb:8","on_pause":"__cb:9"}}""")
        controller.pause()
        // Right after pause, the page's onPause hook is evaluated directly; callback 9 arrives
        // only once the main looper runs.
        assertTrue(shadowOf(activity.web()).lastEvaluatedJavascript.contains("QNBridge.page.onPause"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("QNBridge._invoke(9,[])", shadowOf(activity.web()).lastEvaluatedJavascript)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("QNBridge._invoke(8,[])", shadowOf(activity.web()).lastEvaluatedJavascript)
    }

    @Test
    fun eventsReachTheirListenerUntilRemoved() {
        val activity = open().get()
        // The listener's callback id 3 is separate from the resolve id 1.
        activity.call("addListener", """{"params":{"event_name":"e","fn":"__cb:3"},"resolve":"__cb:1"}""")
        // The last script evaluated is the listener's callback, carrying the emitted data under
        // data.
        assertEquals("QNBridge._invoke(3,[{\"code\":0,\"data\":{\"x\":1}}])",
            activity.call("emitEvent", """{"params":{"event_name":"e","data":{"x":1}},"resolve":"__cb:1"}"""))
        activity.call("removeListener", """{"params":{"event_name":"e"},"resolve":"__cb:1"}""")
        // With the listener removed, emitEvent still resolves with code 0.
        assertEquals("QNBridge._invoke(1,[{\"code\":0}])", activity.call("emitEvent", """{"params":{"event_name":"e"},"resolve":"__cb:1"}"""))
        // A request without event_name is refused with 1102.
        assertEquals("QNBridge._invoke(1,[{\"code\":1102}])", activity.call("emitEvent", """{"params":{},"resolve":"__cb:1"}"""))
    }

    @Test
    fun settingScreenStoresTheChosenUrlAndRestarts() {
        val activity = Robolectric.buildActivity(SettingH5UrlActivity::class.java).setup().get()
        assertEquals(Api.h5Url, activity.findViewById<TextView>(R.id.test_h5_url).text.toString())
        // api_url saves the local server URL and restarts through LauncherActivity in a cleared
        // new task.
        clickTrappingExit(activity.findViewById(R.id.api_url))
        assertEquals("http://localhost:9001/h5/medical-app/", Api.h5Url)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        activity.findViewById<EditText>(R.id.custom_et).setText("localhost:8080")
        clickTrappingExit(activity.findViewById(R.id.custom_btn))
        assertEquals("http://localhost:8080/h5/medical-app/", Api.h5Url)
    }

    /** The restart ends in System.exit, which would end the test JVM: it is refused here. */
    private fun clickTrappingExit(button: Button) {
        // The previous manager is restored in finally, so code that runs later in the JVM is under
        // the old manager.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // An empty checkPermission lets every other check pass, so only exit is refused.
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The SecurityException stops the click at the exit call; the URL saved and the
            // activity started before it are what the test checks.
            button.performClick()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
    }
}
