/*
 * A TextWatcher for login form fields that, after each edit, swaps the field's leading icon
 * between a default and a selected drawable depending on whether the text is empty, and shows or
 * hides an optional clear button. etType picks the behavior: 1 and 2 select the password and
 * enterprise icons, other values leave the icon unchanged, and 5 runs the username check. The
 * class is open so callers can subclass it.
 */
package com.meltatec.children.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.children.R

import java.util.regex.Pattern

 open class MyTextWatcher : TextWatcher {
    var etType: Int = 0
    var editText: AppCompatEditText
    /**
     * Optional; only the three-argument constructor sets it, and when it is null the visibility
     * steps are skipped.
     */
    var ivRemove: ImageView? = null

    constructor(editText: AppCompatEditText, etType: Int) {
        this.editText = editText
        this.etType = etType
    }

    constructor(editText: AppCompatEditText,
                etType: Int, ivRemove: ImageView) {
        this.editText = editText
        this.etType = etType
        this.ivRemove = ivRemove
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        val input = s.toString()
        // An emptied field returns to the default icon and hides the clear button.
        if (input.isEmpty()) {
            setLeftDefaultDrawable()
            if (ivRemove != null) {
                ivRemove!!.visibility = View.GONE
            }
        } else {
            if (ivRemove != null) {
                ivRemove!!.visibility = View.VISIBLE
            }
            setLeftSelectDrawable()
            // 类型5为用户名输入框
            if (etType == 5) {
                // Input that fails RegexUtils.isUsername is passed on to filterPhoneDigits.
                if (!RegexUtils.isUsername(input)) {
                    filterPhoneDigits(editText, input)
                }
            }
        }
    }

    // 类型1为密码输入框，类型2为企业输入框
    private fun setLeftDefaultDrawable() {
        // Types other than 1 and 2 fall through and keep whatever drawable is already set.
        when (etType) {
            // Sets only the start drawable; the zero ids clear the top, end and bottom slots.
            1 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_logn_password_default, 0, 0, 0)
            2 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_logn_enterprise_default, 0, 0, 0)
        }
    }

    private fun setLeftSelectDrawable() {
        when (etType) {
            1 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_logn_password_selected, 0, 0, 0)
            2 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_logn_enterprise_selected, 0, 0, 0)
        }
    }

    fun filterPhoneDigits(view: EditText?, text: String?) {
        // Returns at once on a null view, null text or empty text.
        if (view == null || text == null || text.length == 0) {
            return
        }
        val building = StringBuilder()
        // Each character is tested on its own against this digits-only pattern, which is compiled
        // once per call, outside the loop.
        val p = Pattern.compile("^[0-9]*$")
        for (i in 0 until text.length) {
            // The length check runs before appending, so at most 11 digits are collected; for "12
            // 34 56 78 90 123" the spaces are skipped and collection stops at 12345678901.
            if (building.length >= 11) {// 限制长度最多11位
                break
            }
            val value = text[i]
            val m = p.matcher(value.toString())
            // Spaces are skipped here, and other non-digits are skipped because the pattern does
            // not match them.
            if (value == ' ') {
                continue
            }
            if (m.matches()) {
                building.append(value)
            }
        }
    }
}
