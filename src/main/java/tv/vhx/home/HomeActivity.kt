/*
 * Turns each navigation target into a fragment placed in one container and pushed on the back
 * stack; back presses reach the top fragment first when it is modal. Alongside, it forwards
 * network availability to a retry listener, owns one media session for media buttons, and passes
 * resume, activity results and destroy on to the billing model.
 */
package tv.vhx.home

import android.app.AlertDialog
import android.content.Intent
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerMediaSessionHandler

/**
 * The app's only activity: shows each screen as a fragment in its container. The first screen comes
 * from the intent extras below; with none it is the welcome gate, unless the user is logged in or
 * chose to browse.
 */
class HomeActivity : FragmentActivity() {

    /**
     * Extras carry long ids; a missing or negative value counts as absent, and the first present
     * one in this order wins.
     */
    companion object {
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_LIVE_EVENT_ID = "live_event_id"
        const val EXTRA_COLLECTION_ID = "collection_id"
        const val EXTRA_PURCHASE_VIDEO_ID = "purchase_video_id"
    }

    private val compositeDisposable = CompositeDisposable()
    /**
     * Set and cleared through the two methods below; while null, a returning network triggers
     * nothing.
     */
    private var onTryAgainListener: VideoDetailsFragment.OnTryAgainListener? = null
    private var mediaSession: MediaSession? = null
    private var castPlaylist: List<OttVideo> = emptyList()

    // Lets the video screen retry playback once the network is back.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks arrive off the main thread, so the retry is posted to the UI
            // thread.
            runOnUiThread { onTryAgainListener?.onTryPlayAgain() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container gets the id that navigateTo replaces into and onBackPressed reads.
        setContentView(FrameLayout(this).apply { id = R.id.home_container })
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        // The video screen reports a stream refused for too many devices.
        supportFragmentManager.setFragmentResultListener("concurrent_view", this) { _, result ->
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.video_player_concurrent_devices_message, result.getInt("device_count")))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        // After recreation the fragment manager restores the screens itself, so nothing below runs
        // again; the network callback and result listener above are set on every creation.
        if (savedInstanceState != null) return
        // A saved login loads its permissions once at start.
        if (VHXApplication.preferences.isLoggedIn) {
            // Errors are swallowed; the subscription is disposed with the activity.
            AccessApiClient.updateUserPermissions().subscribeBy(onError = {}).addTo(compositeDisposable)
        }
        showFirstScreen(intent)
    }

    private fun showFirstScreen(intent: Intent) {
        // Missing extras read as -1 and become null, while 0 stays a real id; e.g. 42 gives 42 and
        // no extra gives null.
        fun id(key: String) = intent.getLongExtra(key, -1L).takeIf { it >= 0 }
        id(EXTRA_VIDEO_ID)?.let { return navigateTo(NavigationTarget.VideoDetails(it)) }
        id(EXTRA_LIVE_EVENT_ID)?.let { return navigateTo(NavigationTarget.LiveEventDetails(it)) }
        id(EXTRA_COLLECTION_ID)?.let { return navigateTo(NavigationTarget.CollectionDetails(it)) }
        // A purchase gate needs the video itself, so it is fetched on an IO thread and the gate
        // opens on the main thread; an empty result counts as an error and shows a toast.
        id(EXTRA_PURCHASE_VIDEO_ID)?.let { videoId ->
            BrandInteractor.siteApiClient.video(videoId).get().firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { VHXApplication.showToast(R.string.general_content_load_title_error) },
                    onSuccess = { navigateTo(NavigationTarget.PurchaseGate(ItemContext(it), Screen.VIDEO_MOBILE)) }
                ).addTo(compositeDisposable)
            // Returns early so the welcome gate is not shown while the video loads.
            return
        }
        val preferences = VHXApplication.preferences
        if (!preferences.isLoggedIn && !preferences.browsingEnabled) {
            navigateTo(NavigationTarget.SubscriptionGate(Screen.WELCOME_GATE))
        }
    }

    /**
     * Every target but Back builds a new fragment that replaces the current one and is pushed on
     * the back stack, tagged with its class name as Fragment.stackTag gives it.
     */
    fun navigateTo(target: NavigationTarget) {
        val fragment: Fragment = when (target) {
            is NavigationTarget.VideoDetails ->
                VideoDetailsFragment.newInstance(target.videoId, target.contextParent, *target.options.toTypedArray())
            is NavigationTarget.LiveEventDetails -> VideoDetailsFragment.newInstanceForLiveEvent(target.liveEventId)
            is NavigationTarget.CollectionDetails ->
                if (Device.isTv) TvItemDetailsFragment.newInstance(target.collectionId)
                else CollectionDetailsFragment.newInstance(target.collectionId)
            is NavigationTarget.SubscriptionGate -> SubscriptionGateFragment.newInstance(target.screen)
            is NavigationTarget.PurchaseGate -> TvodGateFragment.newInstance(target.itemContext, target.screen)
            is NavigationTarget.AuthGate -> AuthGateFragment.newInstance(target.firstStep, target.screen)
            is NavigationTarget.MetadataSearch -> MetadataSearchFragment.newInstance(target.metadata)
            // Back makes no fragment; it goes through onBackPressed so a modal top fragment can
            // handle it, and returns before any transaction.
            NavigationTarget.Back -> return onBackPressed()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.home_container, fragment, fragment.javaClass.name)
            .addToBackStack(null)
            .commit()
    }

    override fun onBackPressed() {
        val top = supportFragmentManager.findFragmentById(R.id.home_container)
        // A modal top fragment that returns true has consumed the press; any other fragment, or
        // none, gets the default, which pops the back stack or finishes.
        if ((top as? ModalBaseFragment)?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // The billing model gets the activity on each resume and is torn down in onDestroy.
        BillingViewModel.onResume(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BillingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        compositeDisposable.clear()
        mediaSession?.release()
        BillingViewModel.onDestroy()
        super.onDestroy()
    }

    fun setOnTryAgainListener(listener: VideoDetailsFragment.OnTryAgainListener) {
        onTryAgainListener = listener
    }

    fun removeOnTryAgainListener() {
        onTryAgainListener = null
    }

    // Headset and Bluetooth media buttons reach the player through this session.
    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        // The session is reused; each register replaces its callback, so only the latest handler
        // receives media buttons.
        mediaSession = (mediaSession ?: MediaSession(this, "HomeActivity")).apply {
            setCallback(handler)
            isActive = true
        }
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        // The session is kept, inactive, for a later register; it is released only in onDestroy.
        mediaSession?.run {
            isActive = false
            setCallback(null)
        }
    }

    fun updatePipControls() {
        if (isInPictureInPictureMode) {
            setPictureInPictureParams(android.app.PictureInPictureParams.Builder().build())
        }
    }

    // No cast device exists here (VHXApplication.castManager is null); the list is kept for one.
    fun setCastPlaylist(videos: List<OttVideo>) {
        castPlaylist = videos
    }
}
