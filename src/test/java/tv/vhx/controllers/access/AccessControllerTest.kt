/*
 * Pins AccessController's watch and comment rules and UserController.neverSubscribed without a
 * server. Each test sets the unlocked product ids in AccessApiClient and the stored userId
 * directly, and tearDown empties the unlocked set. A free video can be watched by anyone but
 * commented on only with a user. A paid one needs one of its product ids unlocked.
 */
package tv.vhx.controllers.access

import com.vimeo.player.ott.models.video.OttVideo
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class AccessControllerTest {

    /**
     * Video 2 sold by product 10 alone, free only when asked.
     */
    private fun video(isFree: Boolean = false) =
        ItemContext(OttVideo(2L, isFree = isFree, productIds = listOf(10L)))

    @After
    fun tearDown() {
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    @Test
    fun freeVideoCanBeWatchedAndCommentedOnlyWhenLoggedIn() {
        val free = video(isFree = true)
        // Watching a free video needs no user.
        assertTrue(AccessController.canWatch(free))
        assertFalse(AccessController.canComment(free))
        VHXApplication.preferences.userId = 1L
        assertTrue(AccessController.canComment(free))
    }

    @Test
    fun unlockedProductOpensPaidVideo() {
        AccessApiClient.unlockedProductIdsLiveData.value = setOf(10L)
        VHXApplication.preferences.userId = 1L
        assertTrue(AccessController.isProductUnlocked(10L))
        assertTrue(AccessController.canWatch(video()))
        assertTrue(AccessController.canComment(video()))
    }

    @Test
    fun lockedPaidVideoCanNeitherBeWatchedNorCommented() {
        // A different unlocked product, 11, does not open a video sold only by 10.
        AccessApiClient.unlockedProductIdsLiveData.value = setOf(11L)
        VHXApplication.preferences.userId = 1L
        assertFalse(AccessController.isProductUnlocked(10L))
        assertFalse(AccessController.canWatch(video()))
        assertFalse(AccessController.canComment(video()))
    }

    @Test
    fun onlyTheBrandSubscriptionCountsAsHavingSubscribed() {
        AccessApiClient.unlockedProductIdsLiveData.value = setOf(10L)
        // An unlocked product other than the brand's leaves neverSubscribed true; only
        // Branded.productId clears it.
        assertTrue(UserController.neverSubscribed)
        AccessApiClient.unlockedProductIdsLiveData.value = setOf(Branded.productId)
        assertFalse(UserController.neverSubscribed)
    }
}
