/*
 * Checks which call-to-action classes CallToActionFactory.getAccessCtas gives a video, by user and
 * access. When locked, a video offers purchase and sign-in to a logged-out user and Subscribe to a
 * logged-in one. When watchable, it offers start or resume depending on its play state. Each test
 * begins with nothing unlocked, and only the last one needs the ApiServer, which it starts and
 * stops itself.
 */
package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.video.OttVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.ApiServer
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class CallToActionFactoryTest {

    @Before
    fun setUp() {
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    /**
     * Compares classes rather than instances, so the CTAs' contents do not matter.
     */
    private fun ctas(video: OttVideo) = CallToActionFactory
        .getAccessCtas(ItemContext(video), BrandInteractor.siteApiClient)
        .blockingGet()
        .map { it::class }

    @Test
    fun lockedVideoOffersPurchaseAndSignInWhenLoggedOutAndItsGateSellsTheVideo() {
        // Sold by both the brand subscription and product 10.
        val video = OttVideo(2L, productIds = listOf(Branded.productId, 10L))
        assertEquals(listOf(CallToAction.Purchase::class, CallToAction.Authenticate::class), ctas(video))
        val denied = AccessResult.AccessDenied.RequiresPurchase(ItemContext(video))
        // For the same video, the gate factory must turn a RequiresPurchase denial into a Purchase
        // gate.
        assertTrue(GateAction.Factory(BrandInteractor.siteApiClient).from(denied).blockingGet() is GateAction.Purchase)
    }

    @Test
    fun lockedSubscriptionVideoOffersSubscribeWhenLoggedIn() {
        VHXApplication.preferences.userId = 1L
        // With only the brand product, a logged-in user is offered just Subscribe.
        assertEquals(listOf(CallToAction.Subscribe::class), ctas(OttVideo(2L, productIds = listOf(Branded.productId))))
    }

    @Test
    fun watchableVideoStartsThenResumesFromItsPlayState() {
        ApiServer.start()
        try {
            // The data file's free video 1 has no play state yet.
            val video = OttVideo(1L, isFree = true)
            assertEquals(listOf(CallToAction.StartWatching::class), ctas(video))
            // Saves a play state for video 1 on the server, after which the same lookup must give
            // ResumeWatching.
            BrandInteractor.siteApiClient.video(1L).updatePlayState(60, 600).blockingAwait()
            assertEquals(listOf(CallToAction.ResumeWatching::class), ctas(video))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            ApiServer.stop()
        }
    }
}
