/*
 * Test screen for choosing which server the H5 pages load from. It shows the current Api.h5Url and
 * offers preset buttons and a custom address field. Any click sets Api.customUrl through
 * setTestUrl, then restarts the app from LauncherActivity by killing the current process.
 */
package com.dravanex.medical.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dravanex.medical.R
import com.dravanex.medical.api.Api

class SettingH5UrlActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Launches the launcher in a new, cleared task, then kills this process, so the next start
     * runs in a new process and any state held only in memory is lost.
     */
    private fun restartApp() {
        val mStartActivity = Intent(this, LauncherActivity::class.java)
        mStartActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mStartActivity)
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    /**
     * The label is updated too, but the restart that follows at once means it is barely seen.
     */
    private fun setTestUrl(url: String) {
        val textView = findViewById<TextView>(R.id.test_h5_url)
        textView.text = url
        Api.customUrl = url
    }

    /**
     * Registers this activity as the click listener of the nine URL buttons.
     */
    fun initData() {
        findViewById<Button>(R.id.api_url).setOnClickListener(this)
        findViewById<Button>(R.id.test_url).setOnClickListener(this)
        findViewById<Button>(R.id.jw_url).setOnClickListener(this)
        findViewById<Button>(R.id.zsg_url).setOnClickListener(this)
        findViewById<Button>(R.id.wyf_url).setOnClickListener(this)
        findViewById<Button>(R.id.hyk_url).setOnClickListener(this)
        findViewById<Button>(R.id.mx_url).setOnClickListener(this)
        findViewById<Button>(R.id.hcl_url).setOnClickListener(this)
        findViewById<Button>(R.id.custom_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v != null) {
           when(v.id) {
               R.id.api_url -> {
                   setTestUrl("http://localhost:${Api.PORT}")
               }
               R.id.test_url -> {
                   setTestUrl("http://h5-test.example")
               }
               R.id.jw_url -> {
                   setTestUrl("http://192.168.2.32:9091")
               }
               R.id.zsg_url -> {
                   setTestUrl("http://192.168.2.187:9091")
               }
               R.id.wyf_url -> {
                   setTestUrl("http://192.168.2.227:9091")
               }
               R.id.hyk_url -> {
                   setTestUrl("http://192.168.2.233:9091")
               }
               R.id.mx_url -> {
                   setTestUrl("http://192.168.2.83:9091")
               }
               R.id.hcl_url -> {
                   setTestUrl("http://192.168.2.142:9091")
               }
               R.id.custom_btn -> {
                   val editText = findViewById<EditText>(R.id.custom_et)
                   setTestUrl("http://${editText.text}")
               }
               else -> {

               }
           }
        }
        // This sits outside the null check and the when, so a null view or an unknown id still
        // restarts the app without changing the URL.
        restartApp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_h5_url)
        val textView = findViewById<TextView>(R.id.test_h5_url)
        // Shows the URL currently in effect before the buttons are wired up.
        textView.text = Api.h5Url
        initData()
    }


    companion object {
        fun getCallIntent(context: Context): Intent {
            return Intent(context, SettingH5UrlActivity::class.java)
        }
    }
}
