package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.BaseGridView
import tv.vhx.api.models.item.isSeries

/**
 * Applies the rows grid alignment for the current item view state. The window alignment is always set, and for
 * series the window and item alignment offsets are reset.
 */
internal class ItemAlignmentCollector(
    private val rowsFragment: Fragment
) {

    suspend fun collect(viewState: TvItemDetailsViewModel.TvItemDetailsViewState) {
        (rowsFragment as RowsSupportFragment).verticalGridView.windowAlignment = BaseGridView.WINDOW_ALIGN_HIGH_EDGE
        val item = viewState.item ?: return
        if (item.isSeries) {
            rowsFragment.verticalGridView.windowAlignmentOffset = ZERO_OFFSET
            // The disabled percent offset leaves only the zero pixel offset in effect.
            rowsFragment.verticalGridView.windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
            rowsFragment.verticalGridView.itemAlignmentOffset = ZERO_OFFSET
            rowsFragment.verticalGridView.itemAlignmentOffsetPercent = BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
        }
    }

    companion object {
        private const val ZERO_OFFSET = 0
    }
}
