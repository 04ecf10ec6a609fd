/*
 * Gives fragments a modal layout when Device.isTablet() is true: createModalContainer wraps the
 * content in a full-size frame that dims the screen around it and centers the content at two
 * thirds of the screen width, while on other devices the content comes back unwrapped.
 * setUseModalLayout does nothing until that frame exists, then switches between the narrow dimmed
 * layout and a full-width transparent one. Taps on the frame outside the content go to
 * onDimBackgroundPressed, which subclasses override.
 */
package tv.vhx

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import tv.vhx.home.HomeActivity
import tv.vhx.util.Device

open class ModalBaseFragment : Fragment() {

    private var modalContainer: FrameLayout? = null

    val homeActivity: HomeActivity? get() = activity as? HomeActivity

    open fun onDimBackgroundPressed() {}

    // True when the back press was handled here.
    open fun onBackPressed(): Boolean = false

    fun getModalWidth(): Int {
        val screenWidth = resources.displayMetrics.widthPixels
        // Example: a 1200-pixel-wide tablet screen gives 800; the integer division truncates any
        // remainder.
        return if (Device.isTablet()) screenWidth * 2 / 3 else screenWidth
    }

    fun createModalContainer(inflater: LayoutInflater, content: View, container: ViewGroup?): View {
        if (!Device.isTablet()) return content
        val dimBackground = FrameLayout(inflater.context)
        dimBackground.setOnClickListener { onDimBackgroundPressed() }
        // Clicks on the content must not reach the dim background.
        content.isClickable = true
        dimBackground.addView(content, FrameLayout.LayoutParams(getModalWidth(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        modalContainer = dimBackground
        setUseModalLayout(true)
        return dimBackground
    }

    fun setUseModalLayout(useModalLayout: Boolean) {
        val dimBackground = modalContainer ?: return
        // The content is the frame's only child, added in createModalContainer.
        val content = dimBackground.getChildAt(0)
        content.layoutParams = content.layoutParams.apply {
            width = if (useModalLayout) getModalWidth() else ViewGroup.LayoutParams.MATCH_PARENT
        }
        dimBackground.setBackgroundColor(if (useModalLayout) DIM_COLOR else Color.TRANSPARENT)
    }

    private companion object {
        const val DIM_COLOR = 0x99000000.toInt()
    }
}
