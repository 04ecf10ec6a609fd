/*
 * Watches the device's physical angle only between onResume and onPause, holding the activity
 * through a weak reference. Any new orientation goes out through the setOrientation callback
 * rather than to the activity, so the caller applies it.
 */
package tv.vhx.video

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import java.lang.ref.WeakReference

// Hands a forced orientation back to the user once the device is held that way.
class OrientationManager(context: Context, private val setOrientation: (Int) -> Unit) {

    private var activity = WeakReference<Activity>(null)

    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            val requested = activity.get()?.requestedOrientation
            if (degrees == ORIENTATION_UNKNOWN || requested == null) return
            // Angles near 90 or 270 count as landscape: 100 is landscape, while 20 or 350 is
            // portrait.
            val landscape = degrees in 45..135 || degrees in 225..315
            if (landscape && requested == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE ||
                !landscape && requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            }
        }
    }

    fun onResume(context: Context) {
        activity = WeakReference(context as? Activity)
        listener.enable()
    }

    fun onPause(context: Context) {
        listener.disable()
        activity.clear()
    }

    fun disable() {
        listener.disable()
    }

    // Back to portrait, which leaves fullscreen.
    fun undoOrientationChanges() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }
}
