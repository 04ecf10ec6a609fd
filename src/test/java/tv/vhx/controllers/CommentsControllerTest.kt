/*
 * Checks the three outcomes CommentsController.post reports for video 2. With no user it is
 * NeedPermission. After logIn it is Success, and the comment can be read back from the server.
 * When the server refuses the user it is Failed, with the app's error string.
 */
package tv.vhx.controllers

import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.ApiServerTestBase
import tv.vhx.ui.item.ItemContext

class CommentsControllerTest : ApiServerTestBase() {
    // The paid video 2, unlocked for user 100
    private lateinit var video: OttVideo

    @Before
    fun setUp() {
        video = client.video(2).get().blockingFirst()
    }

    private fun post(content: String): CommentsController.Result {
        var result: CommentsController.Result? = null
        // runBlocking waits for the coroutines the controller starts in this scope, so result is
        // expected to be set on return; if it is not, !! throws and the test fails.
        runBlocking { CommentsController(ItemContext(video), this).post(content) { result = it } }
        return result!!
    }

    @Test
    fun postWithoutAccessNeedsPermission() {
        assertSame(CommentsController.Result.NeedPermission, post("Hello"))
    }

    @Test
    fun postWithAccessSucceeds() {
        logIn(100L)

        assertSame(CommentsController.Result.Success, post("Great episode"))
        // Reads up to 100 comments from page 1 back from the server.
        val page = client.video(2).comments(1, 100).blockingGet()
        assertTrue(page.comments.any { it.content == "Great episode" && it.userId == 100L })
    }

    @Test
    fun postRefusedByTheServerFails() {
        logIn(100L)
        // Unlocked in the app, but user 999 may not comment on the server
        VHXApplication.preferences.userId = 999L

        // The cast throws if any other Result comes back, which fails the test.
        val failed = post("Hello") as CommentsController.Result.Failed
        assertEquals(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error), failed.reason)
    }
}
