/*
 * Hosts the app's HTML5 pages in a WebView wired to a JS bridge that gives page scripts
 * navigation, storage, system, Bluetooth, event and page-lifecycle modules. onCreate inflates the
 * layout, styles the status bar, builds the bridge and loads the start URL, then registers the
 * event receiver. This activity also serves as the Bluetooth module's listener, opening system
 * settings or requesting location permission when asked. Resume and pause callbacks registered by
 * page scripts are kept in two fields and run on each lifecycle change, and the Bluetooth and
 * event modules are released in onDestroy.
 */
package com.dravanex.medical.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.dravanex.medical.R
import com.dravanex.medical.api.Api
import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback
import com.dravanex.medical.jsbridge.dravanex.jsbridge.ProgressCallback
import com.dravanex.medical.jsbridge.dravanex.jsbridge.QNJsbridge
import com.dravanex.medical.jsbridge.dravanex.jsbridge.listener.BluetoothModuleListener
import com.dravanex.medical.jsbridge.dravanex.jsbridge.listener.Html5Listener
import com.dravanex.medical.jsbridge.dravanex.jsbridge.module.BluetoothModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.module.EventModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.module.NavigateModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.module.PageListenerModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.module.StorageModule
import com.dravanex.medical.jsbridge.dravanex.jsbridge.module.SystemModule
import com.dravanex.medical.utils.H5Utils
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.yolanda.health.qnbaselibrary.bar.ImmersionBar
import com.yolanda.kitchen.util.permission.PermissionTools
import kotlinx.android.synthetic.main.activity_html.*

class HtmlActivity : AppCompatActivity(), ProgressCallback, Html5Listener, BluetoothModuleListener {
    // Taken from the EXTRA_H5_TAG extra in initData; it is empty when the extra is missing, not
    // the "index.html" default that getCallIntent uses.
    var TAG = ""

    // Created lazily, so it is first obtained when bluetoothModule is built for the bridge in
    // initData.
    private val bluetoothManager: BluetoothManager by lazy {
        BluetoothManager.getInstance(applicationContext)
    };


    private val bluetoothModule by lazy {
        // The activity's hashCode is passed along with the manager, and the activity itself is
        // passed as the module's listener.
        BluetoothModule(bluetoothManager, hashCode(), this)
    }

    override fun openBluetooth() {
        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    override fun openLocationService() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    // subscribe() is called with no handlers, so this method does not act on the user's answer.
    override fun requestLocationPermission() {
        PermissionTools.requestPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).subscribe()
    }

    private var jsBridge: QNJsbridge? = null
    private val eventModule by lazy { EventModule(this) }
    // Both callbacks stay null until a page registers them through onRegisterLifeCycleEvent, and
    // they are replaced by each later registration.
    private var mOnResumeCallback: JBCallback? = null
    private var mOnPauseCallback: JBCallback? = null

    private fun initData() {
        // A missing URL becomes empty, which the choice below turns into the default index page.
        var startUrl = intent.getStringExtra(EXTRA_H5_URL)
        if(startUrl == null){
            startUrl = ""
        }
        TAG = intent.getStringExtra(EXTRA_H5_TAG) ?: ""


        val webSetting = webView.settings
        // mixedContentMode exists only from Lollipop, so older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        jsBridge = QNJsbridge(
            webView,
            this,
            NavigateModule(),
            StorageModule(),
            SystemModule(this),
            bluetoothModule,
            eventModule,
            PageListenerModule()
        )

        // Any value starting with "http", which includes "https", is loaded as is; other values
        // are appended to Api.h5Url with no separator added, so "page/a.html" loads Api.h5Url +
        // "page/a.html".
        val loadUrl = if (TextUtils.isEmpty(startUrl)) {
            Api.h5Url + "index.html"
        } else if (startUrl.startsWith("http") || startUrl.startsWith("https")) {
            startUrl
        } else {
            Api.h5Url + startUrl
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webSetting.userAgentString = H5Utils.getUserAgentString(this, webSetting.userAgentString)
        webView.loadUrl(loadUrl)

        // The button is hidden, but its listener is still attached, so making it visible opens the
        // URL settings screen.
        testBtn.setVisibility(View.GONE)
        testBtn.setOnClickListener(HtmlSettingClickListener(this))
    }

    override fun onTitle(title: String?) {
    }

    override fun onReceivedError(view: WebView?) {

    }

    override fun onProgress(progress: Int) {

    }

    override fun onStartLoad() {
    }

    override fun onPageFinished() {
    }


    private fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(
                true, 0.2f
            )
            .fitsSystemWindows(true)
            .keyboardEnable(true)
            .init()
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initData, because that method reads the synthetic
        // webView and testBtn views.
        setContentView(R.layout.activity_html)
        initImmersionBar()
        initData()
        eventModule.registerReceiver()
    }

    override fun onDestroy() {
        // Modules are released before super.onDestroy runs.
        bluetoothModule.onDestroy()
        eventModule.unregisterReceiver()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The page's own callback runs before the bridge's page-listener module is told of the
        // pause; onResume uses the same order.
        mOnPauseCallback?.apply()
        PageListenerModule.onPause(webView)
    }

    override fun onResume() {
        super.onResume()
        mOnResumeCallback?.apply()
        PageListenerModule.onResume(webView)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onRegisterLifeCycleEvent(onResumeCallback: JBCallback?, onPauseCallback: JBCallback?) {
        mOnResumeCallback = onResumeCallback
        mOnPauseCallback = onPauseCallback
    }

    companion object {
        val EXTRA_H5_URL = "extra_url"
        val EXTRA_H5_TAG = "extra_h5_tag"
        fun getCallIntent(
            context: Context,
            url: String = "",
            tag: String = "index.html"
        ): Intent {
            // With the defaults, the URL extra is empty, so HtmlActivity loads Api.h5Url +
            // "index.html".
            return Intent(context, HtmlActivity::class.java)
                .putExtra(EXTRA_H5_URL, url)
                .putExtra(EXTRA_H5_TAG, tag)
        }
    }



}
