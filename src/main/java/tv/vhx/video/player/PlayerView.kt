/*
 * Player overlay inflated from player_view, holding the video container, cast button, loading
 * indicator, message line, continuous-play popup, seek bar and six action buttons. Control flows
 * one way. The owner pushes a whole State through setState, which sets each widget from it, and
 * user input leaves through the listener given to setPlayerControlsListener. The view keeps no
 * playback state besides what the widgets show.
 */
package tv.vhx.video.player

import android.app.MediaRouteButton
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.util.TimeValue
import tv.vhx.video.player.PlayerAdapter.Action

class PlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface PlayerControlsListener {
        fun onPlayPausePressed()
        fun onActionPressed(action: Action)
        fun onSeekStarted()
        fun onSeekFinished(seconds: Long)
    }

    /**
     * Only PLAYING changes the play/pause icon; every other state shows play.
     */
    enum class PlaybackState { IDLE, READY, PLAYING, PAUSED, ENDED }

    /**
     * Snapshot of everything the overlay shows. The defaults give an idle player with the HUD on
     * and no buttons shown, because an action missing from either map counts as hidden and
     * disabled.
     */
    data class State(
        val showHUD: Boolean = true,
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val isLoading: Boolean = false,
        val error: String? = null,
        val liveEventMessage: String? = null,
        val continuousPopupInfo: String? = null,
        val isFullscreen: Boolean = false,
        val actions: Map<Action, Boolean> = emptyMap(), // enabled
        val showAction: Map<Action, Boolean> = emptyMap(), // shown
        val currentTime: TimeValue = TimeValue(0),
        val videoDuration: TimeValue = TimeValue(0)
    )

    init {
        /**
         * Must come before the property initializers below: Kotlin runs init blocks and
         * initializers in declaration order, and findViewById needs the inflated layout.
         */
        inflate(context, R.layout.player_view, this)
    }

    val videoContainer: ViewGroup = findViewById(R.id.player_video_container)
    val castMediaButton: MediaRouteButton = findViewById(R.id.player_cast_button)
    // Stays shown to take taps; the controls inside it hide with the HUD
    val controlsContainer: View = findViewById(R.id.player_controls_container)
    val continuousPopupContainer: View = findViewById(R.id.player_continuous_popup_container)
    private val controls: View = findViewById(R.id.player_controls)
    private val loading: View = findViewById(R.id.player_loading)
    private val message: TextView = findViewById(R.id.player_message)
    private val continuousPopupText: TextView = findViewById(R.id.player_continuous_popup_text)
    private val seekBar: SeekBar = findViewById(R.id.player_seek_bar)
    /**
     * One map from action to button, used both to wire clicks and to apply state.
     */
    private val buttons: Map<Action, ImageButton> = mapOf(
        Action.PlayPause to R.id.player_play_pause_button,
        Action.SkipPrevious to R.id.player_skip_previous_button,
        Action.SkipNext to R.id.player_skip_next_button,
        Action.FullScreen to R.id.player_fullscreen_button,
        Action.Subtitles to R.id.player_subtitles_button,
        Action.PlaybackSettings to R.id.player_settings_button
    ).mapValues { (_, id) -> findViewById(id) }

    fun setPlayerControlsListener(listener: PlayerControlsListener) {
        // Every button, play/pause included, reports through onActionPressed; the glue routes
        // PlayPause back to onPlayPausePressed.
        buttons.forEach { (action, button) -> button.setOnClickListener { listener.onActionPressed(action) } }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Moves during a drag are ignored; only the position at release is reported, in the
            // bar's unit of seconds.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit

            override fun onStartTrackingTouch(seekBar: SeekBar) = listener.onSeekStarted()

            override fun onStopTrackingTouch(seekBar: SeekBar) = listener.onSeekFinished(seekBar.progress.toLong())
        })
    }

    fun setState(state: State) {
        controls.isVisible = state.showHUD
        loading.isVisible = state.isLoading
        // An error takes the message line over any live-event message.
        val text = state.error ?: state.liveEventMessage
        message.text = text
        message.isVisible = text != null
        continuousPopupText.text = state.continuousPopupInfo
        continuousPopupContainer.isVisible = state.continuousPopupInfo != null
        buttons.forEach { (action, button) ->
            button.isVisible = state.showAction[action] == true
            button.isEnabled = state.actions[action] == true
        }
        // getValue cannot fail here, since the buttons map always holds PlayPause.
        buttons.getValue(Action.PlayPause).setImageResource(
            if (state.playbackState == PlaybackState.PLAYING) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        // Max and progress are whole seconds from the state, which is why onSeekFinished reports
        // seconds.
        seekBar.max = state.videoDuration.seconds.toInt()
        seekBar.progress = state.currentTime.seconds.toInt()
    }
}
