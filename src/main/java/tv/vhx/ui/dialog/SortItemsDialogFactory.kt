package tv.vhx.ui.dialog

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes
import tv.vhx.R

object SortItemsDialogFactory {

    /** An order of listed items; [param] is the server's sort value (null: the collection's own order). */
    enum class Ordering(val param: String?, @StringRes val label: Int) {
        Default(null, R.string.collection_sort_default),
        Alphabetical("alphabetical", R.string.collection_sort_alphabetical),
        Newest("newest", R.string.collection_sort_newest),
        Oldest("oldest", R.string.collection_sort_oldest)
    }

    /** A dialog listing the orderings with [current] checked; choosing one dismisses it and calls [onSelected]. */
    fun create(context: Context, current: Ordering, onSelected: (Ordering) -> Unit): AlertDialog {
        val orderings = Ordering.values()
        return AlertDialog.Builder(context)
            .setTitle(R.string.collection_sort_title)
            .setSingleChoiceItems(orderings.map { context.getString(it.label) }.toTypedArray(), current.ordinal) { dialog, which ->
                dialog.dismiss()
                onSelected(orderings[which])
            }
            .create()
    }
}
