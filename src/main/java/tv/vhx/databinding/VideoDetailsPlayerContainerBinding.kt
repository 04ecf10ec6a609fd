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
class VideoDetailsPlayerContainerBinding private constructor(
    val root: FrameLayout,
    val playerView: PlayerView,
    val videoCloseButton: ImageButton,
    val videoCloseButtonContainer: FrameLayout,
    val videoThumbnailCollapsed: ImageView,
    val collapsedTitle: TextView,
    val collapsedSubtitle: TextView,
    val collapsedCloseButton: ImageButton,
    val collapsedInfoContainer: LinearLayout
) {
    companion object {
        @JvmStatic
        fun bind(rootView: View): VideoDetailsPlayerContainerBinding = VideoDetailsPlayerContainerBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.player_view),
            rootView.findViewById(R.id.video_close_button),
            rootView.findViewById(R.id.video_close_button_container),
            rootView.findViewById(R.id.video_thumbnail_collapsed),
            rootView.findViewById(R.id.collapsed_title),
            rootView.findViewById(R.id.collapsed_subtitle),
            rootView.findViewById(R.id.collapsed_close_button),
            rootView.findViewById(R.id.collapsed_info_container)
        )
    }
}
