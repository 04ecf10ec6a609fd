/*
 * A RecyclerView row made of a single TextView built in code. It shows an item's title and reports
 * taps as Selected and long presses as OptionsSelected through the callback given at construction.
 */
package tv.vhx.collection.viewholders

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.ItemContext

class VHXListItemHolder(parent: ViewGroup, private val onAction: (ListItemAction) -> Unit) : RecyclerView.ViewHolder(
    TextView(parent.context).apply {
        /**
         * Full width and as tall as the text.
         */
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
) {
    sealed class ListItemAction(val itemContext: ItemContext<*>) {
        class Selected(itemContext: ItemContext<*>) : ListItemAction(itemContext)
        class OptionsSelected(itemContext: ItemContext<*>) : ListItemAction(itemContext)
    }

    // Listeners are set again on each bind, so a recycled row reports the item it now shows.
    fun bind(itemContext: ItemContext<*>, isSelected: Boolean) {
        (itemView as TextView).apply {
            text = itemContext.item.title
            // Bold marks the selected row; every other row is reset to normal.
            setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            setOnClickListener { onAction(ListItemAction.Selected(itemContext)) }
            setOnLongClickListener {
                onAction(ListItemAction.OptionsSelected(itemContext))
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }
}
