package tv.vhx.controllers

import android.os.Looper
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.ApiServer
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class CommentsControllerTest {
    // The paid video 2, unlocked for user 100
    private lateinit var video: OttVideo

    @Before
    fun setUp() {
        ApiServer.start()
        video = BrandInteractor.siteApiClient.video(2).get().blockingFirst()
    }

    @After
    fun tearDown() { ApiServer.stop() }

    private fun logInUser100() {
        VHXApplication.preferences.userId = 100L
        AccessApiClient.updateUserPermissions().blockingGet()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun post(content: String): CommentsController.Result {
        var result: CommentsController.Result? = null
        runBlocking { CommentsController(ItemContext(video), this).post(content) { result = it } }
        return result!!
    }

    @Test
    fun postWithoutAccessNeedsPermission() {
        assertSame(CommentsController.Result.NeedPermission, post("Hello"))
    }

    @Test
    fun postWithAccessSucceeds() {
        logInUser100()

        assertSame(CommentsController.Result.Success, post("Great episode"))
        val page = BrandInteractor.siteApiClient.video(2).comments(1, 100).blockingGet()
        assertTrue(page.comments.any { it.content == "Great episode" && it.userId == 100L })
    }

    @Test
    fun postRefusedByTheServerFails() {
        logInUser100()
        // Unlocked in the app, but user 999 may not comment on the server
        VHXApplication.preferences.userId = 999L

        assertTrue(post("Hello") is CommentsController.Result.Failed)
    }
}
