package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.video.OttVideo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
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

    private fun ctas(video: OttVideo) = CallToActionFactory
        .getAccessCtas(ItemContext(video), BrandInteractor.siteApiClient)
        .blockingGet()
        .map { it::class }

    private fun paidVideo(productId: Long) =
        OttVideo(id = 2L, title = "Paid", description = null, thumbnail = null, productIds = listOf(productId))

    @Test
    fun lockedVideoOffersPurchaseAndSignInWhenLoggedOut() {
        assertEquals(listOf(CallToAction.Purchase::class, CallToAction.Authenticate::class), ctas(paidVideo(10L)))
    }

    @Test
    fun lockedSubscriptionVideoOffersSubscribeWhenLoggedIn() {
        VHXApplication.preferences.userId = 1L
        assertEquals(listOf(CallToAction.Subscribe::class), ctas(paidVideo(Branded.productId)))
    }

    @Test
    fun watchableVideoStartsThenResumesFromItsPlayState() {
        ApiServer.start()
        try {
            // FREE_VIDEO_ID is the data file's free video, which has no play state yet.
            val video = OttVideo(id = FREE_VIDEO_ID, title = "Free", description = null, thumbnail = null, isFree = true)
            assertEquals(listOf(CallToAction.StartWatching::class), ctas(video))
            BrandInteractor.siteApiClient.video(FREE_VIDEO_ID).updatePlayState(60, 600).blockingAwait()
            assertEquals(listOf(CallToAction.ResumeWatching::class, CallToAction.StartOver::class), ctas(video))
        } finally {
            ApiServer.stop()
        }
    }

    private companion object {
        const val FREE_VIDEO_ID = 1L
    }
}
