package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import tv.vhx.R
import tv.vhx.video.VideoDetailTabsView

// Written like a generated view binding of R.layout.fragment_video_detail.
class FragmentVideoDetailBinding private constructor(
    val root: LinearLayout,
    val container: LinearLayout,
    val tabLayout: VideoDetailTabsView,
    val viewPager: ViewPager2
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentVideoDetailBinding {
            val root = inflater.inflate(R.layout.fragment_video_detail, parent, false)
            if (attachToParent) {
                parent?.addView(root)
            }
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): FragmentVideoDetailBinding {
            val root = rootView as LinearLayout
            return FragmentVideoDetailBinding(root, root, root.findViewById(R.id.tab_layout), root.findViewById(R.id.view_pager))
        }
    }
}
