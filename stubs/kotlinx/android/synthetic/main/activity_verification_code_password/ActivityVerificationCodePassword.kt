/*
 * Replaces the removed Kotlin Android Extensions plugin: what it generated for layout activity_verification_code_password,
 * one property per view id the code uses, looked up in the activity's content view.
 */
package kotlinx.android.synthetic.main.activity_verification_code_password

import android.app.Activity
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.children.R
import com.meltatec.children.view.StateButton

val Activity.vp_iv_back: ImageView get() = findViewById(R.id.vp_iv_back)
val Activity.iv_remove_phone: ImageView get() = findViewById(R.id.iv_remove_phone)
val Activity.stb_send_sms: StateButton get() = findViewById(R.id.stb_send_sms)
val Activity.iv_password_yes: ImageView get() = findViewById(R.id.iv_password_yes)
val Activity.stb_login: StateButton get() = findViewById(R.id.stb_login)
val Activity.et_code: AppCompatEditText get() = findViewById(R.id.et_code)
val Activity.et_start_pic: ImageView get() = findViewById(R.id.et_start_pic)
val Activity.et_password: AppCompatEditText get() = findViewById(R.id.et_password)
