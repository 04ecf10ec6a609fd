/*
 * Builds a single-choice dialog listing every Ordering; picking one dismisses the dialog and
 * reports the choice.
 */
package tv.vhx.ui.dialog

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes
import tv.vhx.R

object SortItemsDialogFactory {

    // [param] is the server's sort value (null: the collection's own order).
    enum class Ordering(val param: String?, @StringRes val label: Int) {
        Default(null, R.string.collection_sort_default),
        Alphabetical("alphabetical", R.string.collection_sort_alphabetical),
        Newest("newest", R.string.collection_sort_newest),
        Oldest("oldest", R.string.collection_sort_oldest)
    }

    fun create(context: Context, current: Ordering, onSelected: (Ordering) -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.collection_sort_title)
            .setSingleChoiceItems(Ordering.entries.map { context.getString(it.label) }.toTypedArray(), current.ordinal) { dialog, which ->
                dialog.dismiss()
                // The list is built from entries in declaration order, so both the checked ordinal
                // and the clicked index point back into entries. Newest, for instance, is ordinal
                // 2 and is checked when it is current.
                onSelected(Ordering.entries[which])
            }
            .create()
}
