/*
 * Robolectric tests of playback through HomeActivity against ApiServer and the application's
 * player, VHXApplication.player. Each test starts the server and turns autoplay on, then opens a
 * video through an ActivityController it keeps. It then drives the player or the activity
 * lifecycle and checks saved play states, stream URLs, dialogs, downloads or view counts. tearDown
 * closes the activity, clears the player, stops the download of video 1, resets the static SD flag
 * and shuts the server, so no state leaks into the next test.
 */
package tv.vhx.video.player

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.media.MediaCodec
import android.os.Looper
import com.google.android.exoplayer2.offline.Download
import com.vimeo.player.ott.models.video.OttStreamProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.ApiServer
import tv.vhx.util.download.DLManager
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.VideoDetailsViewModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {
    /**
     * A getter, so each use reads the application's current player.
     */
    private val player get() = VHXApplication.player
    /**
     * Kept so tests can pause or reconfigure the activity and tearDown can close it; null when a
     * test opened nothing.
     */
    private var controller: ActivityController<HomeActivity>? = null

    @Before
    fun setUp() {
        // start also writes the server's base URL into preferences, so it must run before any
        // activity builds requests.
        ApiServer.start()
        // Autoplay is what makes openVideo's wait for isPlaying end.
        VHXApplication.preferences.autoplay = true
    }

    @After
    fun tearDown() {
        controller?.close()
        player.removeVideoPlayer()
        DLManager.stop(1)
        // The flag is static on OttStreamProvider; the crypto test sets it, and left on it would
        // add quality=sd to later stream requests.
        OttStreamProvider.forceSdQuality = false
        ApiServer.stop()
    }

    // Opens the free video 1 (95 s) from HomeActivity and waits for autoplay
    private fun openVideo(): VideoDetailsFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("video_id", 1L)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).also { controller = it }.setup().get()
        // Waits until autoplay has started the player.
        waitUntil { player.isPlaying() }
        // single() fails if the activity holds no VideoDetailsFragment or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single()
    }

    /**
     * Each round runs the main looper's pending tasks before checking, because results posted to
     * the main thread run only when it is idled. After 400 rounds of 20 ms sleeps, about 8 s, the
     * test fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test
    fun playsRemoteStreamFromSavedPlayStateAndSavesItOnPause() {
        val video = BrandInteractor.siteApiClient.video(1)
        // Saves 10 s of 95 for video 1 through the API before opening, so playback should resume
        // there.
        video.updatePlayState(10, 95).blockingAwait()
        openVideo()
        // Resumes at 10 s; the player's position is in milliseconds, so 10 s shows as 10 000.
        assertEquals(10L, player.playbackInfo!!.initialTime)
        assertEquals(10_000L, player.currentPosition)
        // A fresh lookup makes its own blocking stream request to ApiServer; the URL the player
        // got must match it.
        assertEquals(OttStreamProvider(1).stream, player.playbackInfo!!.streamUrl)
        // Turned for fullscreen, a phone keeps its activity: HomeActivity handles the change itself
        val activity = controller!!.get()
        // Passes a copy of the current configuration with only the orientation changed to
        // landscape.
        controller!!.configurationChange(Configuration(activity.resources.configuration).apply { orientation = ORIENTATION_LANDSCAPE })
        // The same instance must still be returned, meaning the activity was not recreated.
        assertSame(activity, controller!!.get())

        player.seekTo(20_000)
        // Seeks to 20 s, then pauses through the activity lifecycle, which should save the
        // position. The wait polls the server's stored timecode until it reads 20.
        controller!!.pause()
        waitUntil { video.playState().blockingGet().first.seconds == 20L }
    }

    @Test
    fun aStreamRefusedForTooManyDevicesShowsTheLimit() {
        // Video 4 of stubs/data.json: the API stand-in refuses its stream with 429 and a limit of 2
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("video_id", 4L)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).also { controller = it }.setup().get()
        // The expected text is formatted with the same limit of 2 the server sends in the 429
        // body.
        val message = activity.getString(R.string.video_player_concurrent_devices_message, 2)
        // The == true treats "no dialog yet" (null) as not done.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() == message } == true }
    }

    @Test
    fun completedDownloadPlaysFromTheOfflineCopy() {
        DLManager.download(1)
        // The download must complete before opening, so playback is built from the offline copy.
        waitUntil { DLManager.getVideoDownload(1)?.state == Download.STATE_COMPLETED }
        openVideo()
        // An offline copy plays from a file: URI instead of the remote stream URL.
        assertTrue(player.playbackInfo!!.streamUrl.startsWith("file:"))
    }

    @Test
    fun cryptoErrorFirstForcesSdThenShowsHdcpMessage() {
        val fragment = openVideo()
        var hdcpShown = false
        // Delegates every UiActions call to the fragment's own, except the HDCP message, which
        // records that it was shown and dismisses itself at once.
        fragment.model.uiActions = object : VideoDetailsViewModel.UiActions by fragment.videoDetailsUiActions {
            override fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit) {
                hdcpShown = true
                onDismiss()
            }
        }

        // On the first crypto error the app should force SD quality and keep playing without
        // showing the message.
        player.failWith(MediaCodec.CryptoException(0, "hdcp"))
        assertTrue(OttStreamProvider.forceSdQuality)
        assertTrue(player.isPlaying())
        assertFalse(hdcpShown)

        // The second error shows the HDCP message; its immediate dismissal should leave playback
        // stopped and the view state ENDED.
        player.failWith(MediaCodec.CryptoException(0, "hdcp"))
        assertTrue(hdcpShown)
        assertFalse(player.isPlaying())
        assertEquals(PlayerView.PlaybackState.ENDED, fragment.model.playerViewState.value.playbackState)
    }

    @Test
    fun playingPastNinetyPercentCountsOneView() {
        openVideo()
        // With the 95 s video, 89% is 84 550 ms, just below the 90% mark.
        player.seekTo(player.duration * 89 / 100)
        // Plays on to the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.duration * 12 / 100 + 2000))
        assertFalse(player.isPlaying())
        waitUntil { VHXApplication.preferences.videoViews(1) > 0 }
        // After the first count appears, waits another 200 ms so a second count would have time to
        // land; exactly one view must be recorded.
        Thread.sleep(200)
        assertEquals(1, VHXApplication.preferences.videoViews(1))
    }
}
