package tv.vhx.ui.subscription.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.Button

/** A phone button with a title and a second line of description; its icon is the layout's drawableStart. */
class IconDescriptionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Button(context, attrs) {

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
        text = descriptionText?.let { SpannableStringBuilder(titleText).append('\n').append(it) } ?: titleText
    }
}
