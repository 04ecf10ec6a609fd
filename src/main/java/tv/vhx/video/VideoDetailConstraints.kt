package tv.vhx.video

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import tv.vhx.R

// Lays out the player and the info below it for each state; the expanded player is 16:9 of the modal width.
class VideoDetailConstraints(private val context: Context, private val modalWidth: Int) {

    enum class State { FULL_SCREEN, EXPANDED, COLLAPSED }

    var isCollapsed = false
        private set

    fun applyConstraints(container: LinearLayout, state: State) {
        isCollapsed = state == State.COLLAPSED
        val player = container.findViewById<View>(R.id.video_player_container)
        val playerView = player.findViewById<View>(R.id.player_view)
        player.layoutParams = player.layoutParams.apply {
            height = if (state == State.FULL_SCREEN) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        playerView.layoutParams = playerView.layoutParams.apply {
            height = if (state == State.FULL_SCREEN) ViewGroup.LayoutParams.MATCH_PARENT else modalWidth * 9 / 16
        }
        playerView.visibility = visibleIf(!isCollapsed)
        player.findViewById<View>(R.id.video_close_button_container).visibility = visibleIf(!isCollapsed)
        player.findViewById<View>(R.id.collapsed_info_container).visibility = visibleIf(isCollapsed)
        container.findViewById<View>(R.id.video_info_container).visibility = visibleIf(state == State.EXPANDED)
        // The collapsed bar sits at the bottom of the screen.
        container.gravity = if (isCollapsed) Gravity.BOTTOM else Gravity.TOP
        container.setBackgroundColor(ContextCompat.getColor(context, if (isCollapsed) android.R.color.transparent else android.R.color.white))
    }

    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
}
