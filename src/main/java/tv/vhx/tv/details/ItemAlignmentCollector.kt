package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import tv.vhx.api.models.item.isSeries

/**
 * Applies the rows grid alignment for the current item view state. The window alignment is always set, and for
 * series the window and item alignment offsets are reset.
 */
internal class ItemAlignmentCollector(
    private val rowsFragment: Fragment
) {

    suspend fun collect(viewState: TvItemDetailsViewModel.TvItemDetailsViewState) {
        (rowsFragment as RowsSupportFragment).verticalGridView.windowAlignment = ITEM_ALIGNMENT_BOTTOM
        val item = viewState.item ?: return
        if (item.isSeries) {
            rowsFragment.verticalGridView.windowAlignmentOffset = ZERO_OFFSET
            // A percent of -1f disables the percent offset, leaving only the zero pixel offset in
            // effect.
            rowsFragment.verticalGridView.windowAlignmentOffsetPercent = NO_OFFSET_PERCENT
            rowsFragment.verticalGridView.itemAlignmentOffset = ZERO_OFFSET
            rowsFragment.verticalGridView.itemAlignmentOffsetPercent = NO_OFFSET_PERCENT
        }
    }

    companion object {
        private const val ITEM_ALIGNMENT_BOTTOM = 2
        private const val ZERO_OFFSET = 0
        private const val NO_OFFSET_PERCENT = -1f
    }
}
