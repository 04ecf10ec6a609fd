package tv.vhx.comment

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.ApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommentsScreenTest {
    private lateinit var activity: HomeActivity
    private lateinit var list: RecyclerView
    private val adapter get() = list.adapter as CommentsPagingAdapter

    @Before
    fun setUp() {
        ApiServer.start()
        VHXApplication.preferences.userId = 100L
        AccessApiClient.updateUserPermissions().blockingGet()
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("video_id", 2L)
        activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<ViewPager2>(R.id.view_pager)?.takeIf { it.adapter?.itemCount == 2 } }
            .setCurrentItem(1, false)
        list = waitFor { activity.findViewById<RecyclerView>(R.id.comment_list)?.takeIf { it.childCount > 0 } }
    }

    @After
    fun tearDown() { ApiServer.stop() }

    private fun <T : Any> waitFor(get: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun listsAndPostsComments() {
        activity.findViewById<EditText>(R.id.comment_input).setText("Posted from the screen")
        activity.findViewById<Button>(R.id.comment_post_button).performClick()

        waitFor { adapter.snapshot().items.find { it.comment.content == "Posted from the screen" } }
    }

    @Test
    fun blockingAnAuthorHidesTheirComments() {
        val userId = adapter.snapshot().items.first().userId
        list.getChildAt(0).performLongClick()
        waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }.listView.performItemClick(null, 0, 0)

        waitFor { adapter.snapshot().items.takeIf { items -> items.none { it.userId == userId } } }
    }
}
