/*
 * Replaces the removed Kotlin Android Extensions plugin: what it generated for layout activity_select_family,
 * one property per view id the code uses, looked up in the activity's content view.
 */
package kotlinx.android.synthetic.main.activity_select_family

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.meltatec.children.R
import com.meltatec.children.view.CrowView
import com.meltatec.children.view.StateButton
import com.meltatec.children.view.X5WebView

val Activity.webView: X5WebView get() = findViewById(R.id.webView)
val Activity.tv_title: TextView get() = findViewById(R.id.tv_title)
val Activity.iv_back: CrowView get() = findViewById(R.id.iv_back)
val Activity.ll_not_network: LinearLayout get() = findViewById(R.id.ll_not_network)
val Activity.tv_state: TextView get() = findViewById(R.id.tv_state)
val Activity.stb_retry: StateButton get() = findViewById(R.id.stb_retry)
