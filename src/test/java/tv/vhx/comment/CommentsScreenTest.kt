/*
 * Drives the comments tab of video 2 on a phone while logged in as user 100. Setup opens
 * HomeActivity, waits for the ViewPager2 to hold both tabs, switches to the second one and waits
 * for the comment list to have children. The tests post through the input and button, or block an
 * author through the long-press dialog, and poll the paging adapter's snapshot for the result.
 */
package tv.vhx.comment

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.collection.ApiServerTestBase
import tv.vhx.home.HomeActivity

class CommentsScreenTest : ApiServerTestBase() {
    private lateinit var activity: HomeActivity
    private lateinit var list: RecyclerView
    /**
     * Read through the list each time and cast to CommentsPagingAdapter.
     */
    private val adapter get() = list.adapter as CommentsPagingAdapter

    @Before
    fun setUp() {
        logIn(100L)
        activity = startHome("video_id", 2L)
        waitFor { activity.findViewById<ViewPager2>(R.id.view_pager)?.takeIf { it.adapter?.itemCount == 2 } }
            .setCurrentItem(1, false)
        list = waitFor { activity.findViewById<RecyclerView>(R.id.comment_list)?.takeIf { it.childCount > 0 } }
    }

    @Test
    fun listsAndPostsComments() {
        // Each post changes the tab's state; every one must still reach the list.
        for (n in 1..6) {
            activity.findViewById<EditText>(R.id.comment_input).setText("Posted from the screen $n")
            activity.findViewById<Button>(R.id.comment_post_button).performClick()

            // Polls the snapshot until the text just posted appears.
            waitFor { adapter.snapshot().items.find { it.comment.content == "Posted from the screen $n" } }
        }
    }

    @Test
    fun blockingAnAuthorHidesTheirComments() {
        val userId = adapter.snapshot().items.first().userId
        list.getChildAt(0).performLongClick()
        // Clicks position 0 of the dialog's list, the entry this test relies on to block the
        // author.
        waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }.listView.performItemClick(null, 0, 0)

        // Passes only once no listed comment has the first comment's userId.
        waitFor { adapter.snapshot().items.takeIf { items -> items.none { it.userId == userId } } }
    }
}
