/*
 * Replaces the removed Kotlin Android Extensions plugin: what it generated for layout activity_login,
 * one property per view id the code uses, looked up in the activity's content view.
 */
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.meltatec.children.R

val Activity.constraintLayout: ConstraintLayout get() = findViewById(R.id.constraintLayout)
val Activity.et_username: AppCompatEditText get() = findViewById(R.id.et_username)
val Activity.et_password: AppCompatEditText get() = findViewById(R.id.et_password)
val Activity.iv_password_state: ImageView get() = findViewById(R.id.iv_password_state)
val Activity.iv_password_state1: ImageView get() = findViewById(R.id.iv_password_state1)
val Activity.tv_registered: TextView get() = findViewById(R.id.tv_registered)
val Activity.tv_forget_password: TextView get() = findViewById(R.id.tv_forget_password)
val Activity.bt_login: Button get() = findViewById(R.id.bt_login)
val Activity.tv_login_agree_select: ImageView get() = findViewById(R.id.tv_login_agree_select)
val Activity.tv_login_agree: TextView get() = findViewById(R.id.tv_login_agree)
val Activity.tv_error: TextView get() = findViewById(R.id.tv_error)
val Activity.loading: ProgressBar get() = findViewById(R.id.loading)
