/*
 * Robolectric tests that open HomeActivity on a video or live event id, with ApiServer answering
 * its requests, and then check what the screen shows. Each test polls with waitFor until a block
 * stops yielding null. The block looks for a shown text view, the latest toast, a fragment, a
 * recorded request or a started intent. Every helper reads activity, so a test must launch (or
 * assign activity) before calling shown or string. Live data for unlocked products is reset before
 * each test, so paid content starts locked.
 */
package tv.vhx.video

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.Season
import com.vimeo.player.ott.models.video.VideoMetadata
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.collection.ApiServerTestBase
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.ApiServer
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.launchHome
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import java.time.Instant
import java.util.concurrent.TimeUnit

class VideoDetailsFragmentTest : ApiServerTestBase() {
    // Video 2 of stubs/data.json: paid (product 10), season 1 episode 2.
    private val paidVideoId = 2L
    /**
     * Set by launch, or directly from the launchHome controller in the recreation test; the
     * recreation test replaces it after recreate, so helpers search the new window.
     */
    private lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        // Kept by the object across tests.
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    /**
     * The extra is the key HomeActivity opens on, "video_id" or "live_event_id" in these tests.
     */
    private fun launch(extra: String, id: Long) {
        activity = startHome(extra, id)
    }

    // The first shown text view whose text is (or, with partial, contains) the given text.
    private fun shown(text: String, partial: Boolean = false): TextView? {
        // Depth-first in child order, returning the first match. A view that is not shown,
        // including one under a hidden ancestor, cuts off its whole subtree, so hidden buttons
        // count as absent.
        fun find(view: View): TextView? = when {
            !view.isShown -> null
            // The partial form is for text views that hold more than the searched text, such as a
            // description or a schedule line built around a string resource.
            view is TextView && (view.text.toString() == text || partial && view.text.contains(text)) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Starts at this activity's decor view, so toasts and dialogs in other windows are never
        // found here; tests read those through the Robolectric shadows instead.
        return find(activity.window.decorView)
    }

    private fun string(id: Int) = activity.getString(id)

    @Test
    fun showsTheVideoAndTogglesItsDescription() {
        // No user id is stored and setUp unlocks nothing, so the paid video's details load even
        // though it stays locked.
        launch("video_id", paidVideoId)

        waitFor { shown("The Pilot") }
        // Checked right after the title appears, without waiting again. A missing view turns into
        // the text "null" and fails the comparison with its name.
        listOf("Season 1, Episode 2", "Ada Lane", "Cleo Park", "drama").forEach { assertEquals(it, shown(it)?.text.toString()) }
        // The description starts collapsed at three lines and is matched partially because the
        // view may hold more text.
        assertEquals(3, waitFor { shown("Where it all begins.", partial = true) }.maxLines)
        // The !! fails the test at once if the more link is not shown while collapsed.
        shown(string(R.string.video_details_more))!!.performClick()
        // Expanded means maxLines becomes Int.MAX_VALUE; takeIf keeps the block null until that
        // change has been applied.
        waitFor { shown("Where it all begins.", partial = true)?.takeIf { it.maxLines == Int.MAX_VALUE } }
        // The more link must disappear once the description is expanded.
        assertNull(shown(string(R.string.video_details_more)))
    }

    @Test
    fun anUnknownVideoShowsTheLoadErrorAndCloses() {
        // Requests answered on the asking thread fail the load while the screen is still starting.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The finally restores the default io scheduler even if launching throws, so later tests
        // do not run io work on the asking thread.
        try { launch("video_id", 999L) } finally { RxJavaPlugins.setIoSchedulerHandler(null) }

        // ApiServer matches no video 999 and answers 404, which should surface as the generic load
        // error toast.
        assertEquals(string(R.string.general_content_load_title_error), waitFor { ShadowToast.getTextOfLatestToast() })
        // takeIf turns false into null, so waitFor keeps polling until no VideoDetailsFragment is
        // left.
        waitFor { activity.supportFragmentManager.fragments.none { it is VideoDetailsFragment }.takeIf { it } }
    }

    @Test
    fun aGeoBlockedVideoShowsItsOwnMessage() {
        // Video 3 is expected to be refused as geo-blocked; ApiServer answers 403 for such a
        // video, and the toast must name that, not the generic load error.
        launch("video_id", 3L)

        assertEquals(string(R.string.video_player_errors_geoblocked_message_error), waitFor { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun aLockedVideoOffersPurchaseThatOpensItsGate() {
        launch("video_id", paidVideoId)

        // With no unlocked products, purchase is offered and start watching must be absent.
        val purchase = waitFor { shown(string(R.string.core_cta_purchase)) }
        assertNull(shown(string(R.string.core_cta_start_watching)))
        purchase.performClick()
        // Succeeds once any GateFragment is among the activity's fragments.
        waitFor { activity.supportFragmentManager.fragments.firstOrNull { it is GateFragment } }
    }

    @Test
    fun aSavedLoginOffersWatchingItsUnlockedVideo() {
        // Stores the user id without a sign-in call. ApiServer then checks that user's unlocked
        // products on each request carrying user_id, so the locked-video buttons swap.
        VHXApplication.preferences.userId = 100L
        launch("video_id", paidVideoId)

        waitFor { shown(string(R.string.core_cta_start_watching)) }
        assertNull(shown(string(R.string.core_cta_purchase)))
    }

    @Test
    fun aPendingLiveEventShowsItsScheduleAndItsReminderOpensTheCalendar() {
        launch("live_event_id", 40L)

        waitFor { shown("Launch Night") }
        waitFor { shown("Launch Night Live") }
        // Its stream is refused until it starts
        waitFor { shown(string(R.string.video_player_live_event_scheduled_text), partial = true) }
        // Clicking the reminder must start a calendar insert; nextStartedActivity gives the most
        // recent intent Robolectric recorded from this activity.
        waitFor { shown(string(R.string.core_cta_set_reminder)) }.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        // The begin time must be the event's scheduled instant in epoch milliseconds; the default
        // 0 makes a missing extra fail.
        assertEquals(Instant.parse("2031-05-01T19:00:00Z").toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun aLiveEventWithTheIdOfItsVideoRestartsItWhenTheScreenIsRecreated() {
        // Live event 42 of stubs/data.json shares its id with its latest video
        val home = launchHome(Intent().putExtra("live_event_id", 42L))
        // Kept in activity so shown searches this screen until it is recreated.
        activity = home.get()
        waitFor { shown("Opening Night Live") }
        val server = ApiServer.server!!
        // Drains every request recorded so far, so the polling below sees only requests made after
        // recreation.
        repeat(server.requestCount) { server.takeRequest() }
        activity = home.recreate().get()
        // Its stream is asked for again, not a video with id 0
        val path = waitFor { server.takeRequest(10, TimeUnit.MILLISECONDS)?.path?.substringBefore('?')?.takeIf { it.matches(Regex("/videos/(0|.*/stream)")) } }
        // A recreated screen that lost the live event id would ask for /videos/0 and fail here.
        assertEquals("/videos/42/stream", path)
    }

    @Test
    fun theSubtitleNamesTheSeasonAndTheEpisodeIfAny() {
        // Builds the header state straight from an ItemContext, with no activity or server
        // involved.
        fun subtitle(episode: Int?) =
            ItemHeaderViewStateFactory.from(ItemContext(OttVideo(1, metadata = VideoMetadata(Season(1, episode))))) {}.subtitle

        assertEquals("Season 1, Episode 2", subtitle(2))
        // With no episode number, the subtitle names only the season.
        assertEquals("Season 1", subtitle(null))
    }
}
