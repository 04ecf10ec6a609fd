/*
 * Shows a loaded collection's title and rows on TV. The view model loads the item once; the view
 * collects its row paging data into a presenter, whose snapshot is copied into the rows adapter of
 * a child rows fragment on each page update. Selecting a row reads it from the presenter so more
 * rows load, and selecting near a row's end asks that row's source for more items.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Row
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.tv.row.CollectionItemsListRow

class TvItemDetailsFragment : Fragment(R.layout.tv_item_details_fragment) {
    internal val model: TvItemDetailsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A kept view model that already holds an item skips the fetch after recreation.
        if (model.itemViewState.value.item == null) model.loadItem(requireArguments().getLong(ITEM_ID))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored child rows fragment is reused; a new one is committed at once so it exists
        // before its adapter is set.
        val rowsFragment = childFragmentManager.findFragmentById(R.id.tv_item_details_rows) as? RowsSupportFragment
            ?: RowsSupportFragment().also {
                childFragmentManager.beginTransaction().replace(R.id.tv_item_details_rows, it).commitNow()
            }
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        rowsFragment.adapter = rowsAdapter
        // Events are ignored; the adapter is rebuilt from the snapshot instead.
        val rows = object : PagingDataPresenter<Row>() {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<Row>) = Unit
        }
        rows.addOnPagesUpdatedListener { rowsAdapter.setItems(rows.snapshot().items, null) }
        rowsFragment.onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, row ->
            // Reading the selected row lets the pager load the next rows; near a row's end, its next items load.
            val index = rowsAdapter.indexOf(row)
            // The adapter mirrors the snapshot, so indexes match; a row not in the adapter gives
            // -1 and is skipped.
            if (index >= 0) rows.get(index)
            (row as? CollectionItemsListRow)?.let {
                val items = it.adapter as ArrayObjectAdapter
                // With 20 items and a margin of 5, selecting any index from 15 to 19 asks for
                // more.
                if (items.indexOf(item) >= items.size() - ITEMS_LEFT_TO_LOAD_MORE) it.itemsSource.loadMore()
            }
        }
        val title = view.findViewById<TextView>(R.id.tv_item_details_title)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors run only while started and restart after each stop.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { ItemDetailsAlignmentCollector(this@TvItemDetailsFragment, rowsFragment).collectItemViewState() }
                launch { model.itemViewState.collect { title.text = it.item?.title } }
                launch { model.seasonRows.collectLatest(rows::collectFrom) }
            }
        }
    }

    companion object {
        private const val ITEM_ID = "item_id"
        private const val ITEMS_LEFT_TO_LOAD_MORE = 5

        fun newInstance(itemId: Long) = TvItemDetailsFragment().apply {
            arguments = bundleOf(ITEM_ID to itemId)
        }
    }
}
