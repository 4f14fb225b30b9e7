/*
 * Opens the H5 URL settings screen from the HtmlActivity test button.
 */
package com.dravanex.medical.activity

import android.view.View

internal class HtmlSettingClickListener(private val activity: HtmlActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startActivity(SettingH5UrlActivity.getCallIntent(activity))
    }
}
