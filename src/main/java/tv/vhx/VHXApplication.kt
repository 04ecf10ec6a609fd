/*
 * Fills process-wide statics in the companion from onCreate: the context, preferences, a
 * main-thread handler and the video player, all lateinit, so reading them before onCreate throws.
 * The string, resource and toast helpers all go through that context. onCreate also sets up the
 * OTT client with a base-URL provider that reads preferences and maps HTTP 403 answers to
 * GeoBlockedContentException.
 */
package tv.vhx

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.core.VimeoVideoPlayer
import com.vimeo.player.ott.api.OttClient
import tv.vhx.video.GeoBlockedContentException

class VHXApplication : Application() {

    companion object {
        lateinit var context: Context
            private set
        lateinit var preferences: Preferences
            private set
        lateinit var uiHandler: Handler
            private set
        lateinit var player: VimeoVideoPlayer
            private set

        // No cast device exists here.
        val castManager: CastManager? = null

        val res: Resources
            get() = context.resources

        /**
         * Falls back to "1.0" when the package has no version name.
         */
        val displayVersion: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"

        @Suppress("DEPRECATION")
        val wasInstalledFromAmazon: Boolean
            get() = context.packageManager.getInstallerPackageName(context.packageName) == "com.amazon.venezia"

        fun getString(@StringRes resId: Int): String = context.getString(resId)

        fun showToast(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showToast(@StringRes messageRes: Int) = showToast(getString(messageRes))
    }

    override fun onCreate() {
        super.onCreate()
        // Set on every start so each Robolectric application gets fresh state.
        context = this
        preferences = Preferences(this)
        uiHandler = Handler(Looper.getMainLooper())
        player = VimeoVideoPlayer(this)
        // The base URL is passed as a lambda over preferences rather than a fixed string; errors
        // with any code other than 403 are returned as they are.
        OttClient.initialize({ preferences.apiBaseUrl }) { if (it.code() == 403) GeoBlockedContentException() else it }
    }
}
