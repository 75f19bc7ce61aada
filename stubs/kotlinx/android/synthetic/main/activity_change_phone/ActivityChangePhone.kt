/*
 * Replaces the removed Kotlin Android Extensions plugin: what it generated for layout activity_change_phone,
 * one property per view id the code uses, looked up in the activity's content view.
 */
package kotlinx.android.synthetic.main.activity_change_phone

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.children.R
import com.meltatec.children.view.StateButton

val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.select_phone_number: TextView get() = findViewById(R.id.select_phone_number)
val Activity.rp_select_pic: ImageView get() = findViewById(R.id.rp_select_pic)
val Activity.et_phone: AppCompatEditText get() = findViewById(R.id.et_phone)
val Activity.et_sms_code: AppCompatEditText get() = findViewById(R.id.et_sms_code)
val Activity.stb_login: StateButton get() = findViewById(R.id.stb_login)
val Activity.stb_send_sms: StateButton get() = findViewById(R.id.stb_send_sms)
val Activity.iv_remove_phone: ImageView get() = findViewById(R.id.iv_remove_phone)
val Activity.ll_not_network: LinearLayout get() = findViewById(R.id.ll_not_network)
