/*
 * Shows a plain AlertDialog whose title and message come from the fragment's arguments.
 * createDialog stores both strings under the TITLE and CONTENT keys, and onCreateDialog reads them
 * back, so an instance created without those arguments throws in requireArguments.
 */
package com.meltatec.android.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

/**
 * The note shown while the system asks for a permission: what the page wants it for.
 */
class PermissionTipsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(TITLE))
            .setMessage(requireArguments().getString(CONTENT))
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val CONTENT = "content"

        fun createDialog(title: String, content: String): PermissionTipsDialogFragment {
            val dialog = PermissionTipsDialogFragment()
            val arguments = Bundle()
            arguments.putString(TITLE, title)
            arguments.putString(CONTENT, content)
            // Kept in arguments so the strings come back when the system recreates the fragment.
            dialog.arguments = arguments
            return dialog
        }
    }
}
