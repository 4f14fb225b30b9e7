// Stand-in for the retired Kotlin synthetic-views plugin: the views of activity_html that
// HtmlActivity imports, looked up by id.
package kotlinx.android.synthetic.main.activity_html

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import com.dravanex.medical.R

val Activity.webView: WebView get() = findViewById(R.id.webView)

val Activity.testBtn: Button get() = findViewById(R.id.testBtn)
