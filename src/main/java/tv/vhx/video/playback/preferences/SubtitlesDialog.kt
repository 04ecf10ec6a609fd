/*
 * Lets the user choose one subtitle track, or none, from a single-choice list whose first entry is
 * off, so list positions are track indexes shifted by one. Choosing applies the track to the
 * shared player and closes the dialog.
 */
package tv.vhx.video.playback.preferences

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

class SubtitlesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val player = VHXApplication.player
        val tracks = player.playbackInfo?.textTracks.orEmpty()
        val labels = listOf(getString(R.string.playback_subtitles_off)) + tracks.map { it.label }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.playback_subtitles_title)
            .setSingleChoiceItems(labels.toTypedArray(), tracks.indexOfFirst { it == player.textTrack } + 1) { _, which ->
                player.textTrack = tracks.getOrNull(which - 1)
                dismiss()
            }
            .create()
    }
}
