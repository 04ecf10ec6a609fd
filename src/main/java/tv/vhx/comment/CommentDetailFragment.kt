/*
 * Shows one comment's author, date and text, read from its arguments. Closing tells the listener
 * first and then pops the fragment off the parent's back stack. The listener is only held in a
 * field.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.api.models.comment.Comment
import tv.vhx.ui.item.ContextParent

class CommentDetailFragment : Fragment(R.layout.comment_detail) {

    sealed class Action {
        object RequestPermission : Action()
        object Close : Action()
    }

    // Set by newInstance; a re-created fragment has no listener.
    private var onAction: (Action) -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The arguments come from newInstance.
        val args = requireArguments()
        view.findViewById<TextView>(R.id.comment_detail_user_name).text = args.getString(USER_NAME)
        view.findViewById<TextView>(R.id.comment_detail_date).text = args.getString(CREATED_AT)
        view.findViewById<TextView>(R.id.comment_detail_content).text = args.getString(CONTENT)
        view.findViewById<View>(R.id.comment_detail_close).setOnClickListener {
            onAction(Action.Close)
            // The listener is told before the fragment leaves the back stack.
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val USER_NAME = "user_name"
        private const val CREATED_AT = "created_at"
        private const val CONTENT = "content"

        fun newInstance(comment: Comment, contextParent: ContextParent?, onAction: (Action) -> Unit): Fragment =
            CommentDetailFragment().apply {
                // Plain fields, so the arguments survive without a parcelable comment.
                arguments = bundleOf(USER_NAME to comment.userName, CREATED_AT to comment.createdAt, CONTENT to comment.displayContent)
                // Not saved with the fragment's state, unlike the arguments.
                this.onAction = onAction
            }
    }
}
