/*
 * Keeps a title and an optional description and shows them as the button's text, title on the
 * first line and description on the second. The title starts as the text set by the layout
 * attributes, and while the description is null only the title shows.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

open class IconDescriptionButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    private var titleText: CharSequence = text
    private var descriptionText: CharSequence? = null

    fun setTitle(title: CharSequence) {
        titleText = title
        showTexts()
    }

    fun setDescription(description: CharSequence) {
        descriptionText = description
        showTexts()
    }

    private fun showTexts() {
        text = listOfNotNull(titleText, descriptionText).joinToString("\n")
    }
}
