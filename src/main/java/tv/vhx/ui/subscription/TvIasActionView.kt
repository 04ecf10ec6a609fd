package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A focusable TV action: a title with a description under it (hidden until one is set). */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val titleView = TextView(context).apply { textSize = 20f }
    private val descriptionView = TextView(context).apply { visibility = GONE }

    init {
        orientation = VERTICAL
        isFocusable = true
        isClickable = true
        addView(titleView)
        addView(descriptionView)
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setDescription(description: CharSequence) {
        descriptionView.text = description
        descriptionView.visibility = VISIBLE
    }
}
