/*
 * Tints views' backgrounds with the brand accent color, skipping nulls, and resolves a theme
 * attribute to a drawable resource id.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import tv.vhx.R
import tv.vhx.VHXApplication

object ThemeManager {
    fun tintBackground(vararg views: View?) {
        val tint = ColorStateList.valueOf(VHXApplication.context.getColor(R.color.branding_accent_color))
        views.forEach { it?.backgroundTintList = tint }
    }

    // The drawable resource id the context's theme sets for attr (0 when unset).
    fun getAttributeDrawable(context: Context?, @AttrRes attr: Int): Int {
        val value = TypedValue()
        // With a null context nothing resolves, so the fresh TypedValue's resourceId, 0, comes
        // back.
        context?.theme?.resolveAttribute(attr, value, true)
        return value.resourceId
    }
}
