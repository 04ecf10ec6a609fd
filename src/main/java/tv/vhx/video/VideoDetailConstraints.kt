/*
 * Switches the video details screen between full screen, expanded and collapsed by resizing,
 * showing and hiding views found by id in the container. Only full screen makes the player fill;
 * otherwise the player view gets a 16:9 height from modalWidth, e.g. 900 gives 506 with integer
 * math. Collapsed hides the player view and close button, shows the collapsed info, and moves
 * content to the bottom on a transparent background.
 */
package tv.vhx.video

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import tv.vhx.R

class VideoDetailConstraints(private val context: Context, private val modalWidth: Int) {

    enum class State { FULL_SCREEN, EXPANDED, COLLAPSED }

    /**
     * Set by the latest applyConstraints call; false before the first call.
     */
    var isCollapsed = false
        private set

    fun applyConstraints(container: LinearLayout, state: State) {
        isCollapsed = state == State.COLLAPSED
        val player = container.findViewById<View>(R.id.video_player_container)
        val playerView = player.findViewById<View>(R.id.player_view)
        val fullScreen = state == State.FULL_SCREEN
        player.layoutParams = player.layoutParams.apply {
            height = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        playerView.layoutParams = playerView.layoutParams.apply {
            height = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else modalWidth * 9 / 16
        }
        playerView.isVisible = !isCollapsed
        player.findViewById<View>(R.id.video_close_button_container).isVisible = !isCollapsed
        player.findViewById<View>(R.id.collapsed_info_container).isVisible = isCollapsed
        container.findViewById<View>(R.id.video_info_container).isVisible = state == State.EXPANDED
        container.gravity = if (isCollapsed) Gravity.BOTTOM else Gravity.TOP
        container.setBackgroundColor(ContextCompat.getColor(context, if (isCollapsed) android.R.color.transparent else android.R.color.white))
    }
}
