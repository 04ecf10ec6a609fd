package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2

// A row of tab buttons for the pages of the video details pager.
class VideoDetailTabsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    internal var viewPager: ViewPager2? = null

    internal fun select(position: Int) {
        for (index in 0 until childCount) {
            getChildAt(index).run {
                isSelected = index == position
                alpha = if (isSelected) 1f else 0.6f
            }
        }
    }
}

fun VideoDetailTabsView.syncWith(viewPager: ViewPager2) {
    this.viewPager = viewPager
    viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            select(position)
        }
    })
}

fun VideoDetailTabsView.configureTabs(tabs: List<VideoDetailTab>, currentItem: Int) {
    // The tab kinds are fixed by position, so the buttons are only rebuilt when the count changes.
    if (childCount != tabs.size) {
        removeAllViews()
        tabs.forEachIndexed { index, tab ->
            addView(Button(context).apply {
                setText(tab.title)
                setOnClickListener { viewPager?.currentItem = index }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
    // A single page needs no tabs.
    visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
    select(currentItem)
}
