/*
 * Shows four playback switches in one multi-choice dialog, checked from the saved preferences and
 * the stream provider's SD flag. Each tap is written through at once. OK only closes the dialog,
 * and there is no step that reverts a change.
 */
package tv.vhx.video.playback.preferences

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.vimeo.player.ott.models.video.OttStreamProvider
import tv.vhx.R
import tv.vhx.VHXApplication

// Autoplay, continuous playback, background audio and SD quality, in the order of playback_settings_options
class PlaybackPreferencesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preferences = VHXApplication.preferences
        // Order must match the positions handled in the listener below and the entries of
        // playback_settings_options.
        val checked = booleanArrayOf(
            preferences.autoplay,
            preferences.continuousPlayback,
            preferences.backgroundAudio,
            OttStreamProvider.forceSdQuality
        )
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.playback_settings_title)
            .setMultiChoiceItems(R.array.playback_settings_options, checked) { _, which, isChecked ->
                when (which) {
                    // Positions 0 to 2 go to preferences; 3, and any position past it, fall to
                    // else and set forceSdQuality.
                    0 -> preferences.autoplay = isChecked
                    1 -> preferences.continuousPlayback = isChecked
                    2 -> preferences.backgroundAudio = isChecked
                    else -> OttStreamProvider.forceSdQuality = isChecked
                }
            }
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
