/*
 * Inflates the video detail layout and holds its root, tab strip and pager, each found once by id
 * when the binding is built.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import tv.vhx.R
import tv.vhx.video.VideoDetailTabsView

// Written like a generated view binding of R.layout.fragment_video_detail.
class FragmentVideoDetailBinding private constructor(val root: LinearLayout) {
    val container: LinearLayout = root
    val tabLayout: VideoDetailTabsView = root.findViewById(R.id.tab_layout)
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentVideoDetailBinding {
            // Inflated without attaching so the root can be typed first; it is added to the parent
            // only when asked and a parent exists.
            val root = inflater.inflate(R.layout.fragment_video_detail, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentVideoDetailBinding(root)
        }
    }
}
