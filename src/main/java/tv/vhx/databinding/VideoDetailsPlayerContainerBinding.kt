/*
 * Wraps an already inflated player container and looks up its player, close buttons, collapsed
 * thumbnail and collapsed title texts once, at construction.
 */
package tv.vhx.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R
import tv.vhx.video.player.PlayerView

// Written like a generated view binding of R.layout.video_details_player_container.
class VideoDetailsPlayerContainerBinding private constructor(val root: FrameLayout) {
    /**
     * Each lookup is assigned to a non-null type, so a layout lacking one of these ids fails when
     * the binding is built.
     */
    val playerView: PlayerView = root.findViewById(R.id.player_view)
    val videoCloseButton: ImageButton = root.findViewById(R.id.video_close_button)
    val videoCloseButtonContainer: FrameLayout = root.findViewById(R.id.video_close_button_container)
    val videoThumbnailCollapsed: ImageView = root.findViewById(R.id.video_thumbnail_collapsed)
    val collapsedTitle: TextView = root.findViewById(R.id.collapsed_title)
    val collapsedSubtitle: TextView = root.findViewById(R.id.collapsed_subtitle)
    val collapsedCloseButton: ImageButton = root.findViewById(R.id.collapsed_close_button)
    val collapsedInfoContainer: LinearLayout = root.findViewById(R.id.collapsed_info_container)

    companion object {
        // The given view must be the FrameLayout root; any other type throws ClassCastException.
        fun bind(rootView: View) = VideoDetailsPlayerContainerBinding(rootView as FrameLayout)
    }
}
