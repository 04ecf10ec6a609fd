package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the item view state of the details view model and updates the rows grid alignment for each state.
 */
internal class ItemDetailsAlignmentCollector(
    private val detailsFragment: TvItemDetailsFragment,
    private val rowsFragment: Fragment
) {
    /**
     * Suspends for as long as itemViewState emits, so it must run in a scope tied to the
     * fragment's lifecycle.
     */
    suspend fun collectItemViewState() {
        val detailsViewModel = detailsFragment.model
        // collectLatest cancels the previous state's collect when a newer state arrives, so only
        // the latest alignment is applied.
        detailsViewModel.itemViewState.collectLatest { viewState ->
            ItemAlignmentCollector(rowsFragment).collect(viewState)
        }
    }
}
