/*
 * Shows a dialog near the bottom of the screen with a single block user choice for one comment.
 * The outer class only holds the comment, the manager and a listener. show() hands the comment and
 * listener to a new DialogFragment through fields, so a listener set after show() does not reach a
 * dialog already shown. A re-created fragment has neither value and dismisses itself.
 */
package tv.vhx.comment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.api.models.comment.Comment

class CommentOptionsBottomSheetDialog(private val comment: Comment, private val fragmentManager: FragmentManager?) {

    fun interface ItemSelectedListener {
        fun onBlockUser(comment: Comment)
    }

    private var listener: ItemSelectedListener? = null

    fun setItemSelectedListener(listener: ItemSelectedListener) {
        this.listener = listener
    }

    fun show() {
        // Without a manager, no dialog is shown.
        val manager = fragmentManager ?: return
        OptionsDialogFragment().also {
            it.comment = comment
            // Copied now; setting another listener later does not change this dialog.
            it.listener = listener
        }.show(manager, OptionsDialogFragment::class.java.name)
    }

    class OptionsDialogFragment : DialogFragment() {
        internal var comment: Comment? = null
        internal var listener: ItemSelectedListener? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Re-created without its comment: nothing to offer.
            if (comment == null) dismissAllowingStateLoss()
        }

        /**
         * There is a single entry, so the index is ignored; the dialog window is placed at the
         * bottom.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setItems(arrayOf(getString(R.string.comments_block_user))) { _, _ ->
                    comment?.let { listener?.onBlockUser(it) }
                }
                .create()
                .apply { window?.setGravity(Gravity.BOTTOM) }
    }
}
