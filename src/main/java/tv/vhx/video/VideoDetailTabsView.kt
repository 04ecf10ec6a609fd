/*
 * Draws a row of equal-width buttons for the detail tabs and keeps it in step with a ViewPager2
 * both ways: a tap sets the pager's page, and each page change marks the matching button selected
 * and fully opaque while the others fade to 60%. The row hides with fewer than two tabs.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2

class VideoDetailTabsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var viewPager: ViewPager2? = null

    fun syncWith(viewPager: ViewPager2) {
        this.viewPager = viewPager
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = select(position)
        })
    }

    fun configureTabs(tabs: List<VideoDetailTab>, currentItem: Int) {
        // The tab kinds are fixed by position, so the buttons are only rebuilt when the count changes.
        if (childCount != tabs.size) {
            removeAllViews()
            tabs.forEachIndexed { index, tab ->
                addView(Button(context).apply {
                    setText(tab.title)
                    // Before syncWith the pager is null, so taps do nothing.
                    setOnClickListener { viewPager?.currentItem = index }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        isVisible = tabs.size > 1
        select(currentItem)
    }

    private fun select(position: Int) {
        for (index in 0 until childCount) {
            getChildAt(index).run {
                isSelected = index == position
                alpha = if (isSelected) 1f else 0.6f
            }
        }
    }
}
