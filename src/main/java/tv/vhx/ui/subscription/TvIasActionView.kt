/*
 * A button type that inherits IconDescriptionButton's combined title-and-description text
 * unchanged, inflatable from layouts.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import tv.vhx.ui.subscription.utils.IconDescriptionButton

class TvIasActionView(context: Context, attrs: AttributeSet?) : IconDescriptionButton(context, attrs)
