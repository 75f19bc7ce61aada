/*
 * Replaces the removed Kotlin Android Extensions plugin: what it generated for layout activity_map_view,
 * one property per view id the code uses, looked up in the activity's content view.
 */
package kotlinx.android.synthetic.main.activity_map_view

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps2d.MapView
import com.meltatec.children.R

val Activity.mapView: MapView get() = findViewById(R.id.mapView)
val Activity.fl_location: FrameLayout get() = findViewById(R.id.fl_location)
val Activity.iv_zoom_in: TextView get() = findViewById(R.id.iv_zoom_in)
val Activity.iv_zoom_out: TextView get() = findViewById(R.id.iv_zoom_out)
val Activity.tv_submit: TextView get() = findViewById(R.id.tv_submit)
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.tv_search: TextView get() = findViewById(R.id.tv_search)
val Activity.view4: View get() = findViewById(R.id.view4)
val Activity.fl_seach: FrameLayout get() = findViewById(R.id.fl_seach)
val Activity.tv_adname: TextView get() = findViewById(R.id.tv_adname)
val Activity.tv_address: TextView get() = findViewById(R.id.tv_address)
