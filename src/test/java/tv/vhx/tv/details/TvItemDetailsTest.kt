/*
 * Checks the TV details screen under the "television" qualifier. A series shows one Leanback
 * ListRow per season, filled with that season's episodes, and another collection shows its items
 * in one "Featured" row. The screen tests fetch the expected titles from the API first, then poll
 * the RowsSupportFragment's adapters, because rows and their items fill in asynchronously. The
 * last test calls TvSeasonsBrowseHeadersPagingSource directly, page by page, and compares each
 * page with the API's.
 */
package tv.vhx.tv.details

import android.widget.TextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.ApiServerTestBase
import tv.vhx.home.HomeActivity
import tv.vhx.tv.details.data.TvSeasonsBrowseHeadersPagingSource

class TvItemDetailsTest : ApiServerTestBase() {
    private fun HomeActivity.rowsFragment(): RowsSupportFragment {
        // Waits until HomeActivity's container holds the TV details fragment, then takes the rows
        // fragment from its child manager; a different fragment there fails the cast.
        val fragment = waitFor { supportFragmentManager.findFragmentById(R.id.home_container) as? TvItemDetailsFragment }
        return fragment.childFragmentManager.findFragmentById(R.id.tv_item_details_rows) as RowsSupportFragment
    }

    @Test
    @Config(qualifiers = "television")
    fun showsASeriesSeasonsAsRowsOfTheirEpisodes() {
        val series = client.collection(20).get().blockingFirst()
        val seasons = client.collection(20).items(1, includeCollections = true).blockingFirst().items
        val activity = startHome("collection_id", 20L)

        val rowsFragment = activity.rowsFragment()
        // Waits for one row per season from the series' first page.
        val rows = waitFor { rowsFragment.adapter?.takeIf { it.size() == seasons.size } }
        waitFor { activity.findViewById<TextView>(R.id.tv_item_details_title).takeIf { it.text == series.title } }
        seasons.forEachIndexed { index, season ->
            val row = rows.get(index) as ListRow
            val episodes = client.collection(season.id).items(1, includeCollections = false).blockingFirst().items.map { it.title }
            // Each row's items are read as Items and compared, in order, with the season's
            // episodes fetched without nested collections.
            waitFor { List(row.adapter.size()) { (row.adapter.get(it) as Item).title }.takeIf { it == episodes } }
            assertEquals(season.title, row.headerItem.name)
        }
        // A series resets the offsets of the alignment.
        assertEquals(-1f, rowsFragment.verticalGridView.windowAlignmentOffsetPercent, 0f)
    }

    @Test
    @Config(qualifiers = "television")
    fun showsAnotherCollectionsItemsAsOneRow() {
        val first = client.collection(30).items(1, includeCollections = false).blockingFirst().items.first()
        val rowsFragment = startHome("collection_id", 30L).rowsFragment()
        // Exactly one row is expected; the as? casts give null while it is missing, so waitFor
        // keeps polling.
        val row = waitFor { rowsFragment.adapter?.takeIf { it.size() == 1 }?.get(0) as? ListRow }
        assertEquals("Featured", row.headerItem.name)
        // Waits for at least one item in the row before comparing it with the collection's first
        // item, fetched without nested collections.
        assertEquals(first.title, waitFor { row.adapter.takeIf { it.size() > 0 }?.get(0) as? Item }.title)
    }

    @Test
    fun seasonPagesAreOneBasedAndOnlyCollectionsBecomeRows() = runBlocking {
        // A Job-backed scope handed to the source and cancelled at the end.
        val scope = CoroutineScope(Job())
        val source = TvSeasonsBrowseHeadersPagingSource(client.collection(30).get().blockingFirst(), scope)
        var key: Int? = null
        var page = 1
        // Collection 30 mixes videos and collections over two pages.
        do {
            val expected = client.collection(30).items(page, includeCollections = true).blockingFirst()
            // The first load is a Refresh with no key; each later one Appends with the previous
            // result's nextKey, and 10 is the requested load size.
            val params: LoadParams<Int> = if (key == null) LoadParams.Refresh(null, 10, false) else LoadParams.Append(key, 10, false)
            val result = source.load(params) as LoadResult.Page
            // Only collections become rows: the expected titles are the API page filtered to
            // Collection, so videos on the page must be skipped.
            assertEquals(expected.items.filterIsInstance<Collection>().map { it.title }, result.data.map { (it as ListRow).headerItem.name })
            assertNull(result.prevKey)
            // Keys are one-based page numbers: page 1's nextKey is 2 when the API reports another
            // page, and null on the last page.
            assertEquals(if (expected.pagination.hasNextPage) page + 1 else null, result.nextKey)
            key = result.nextKey
            page++
        } while (key != null)
        // After the loop, page is one past the last page loaded, so page > 2 proves that at least
        // two pages were walked.
        assertTrue(page > 2)
        // For collection 404404 the source must return LoadResult.Error rather than throw out of
        // load.
        assertTrue(TvSeasonsBrowseHeadersPagingSource(Collection(404404L), scope).load(LoadParams.Refresh(null, 10, false)) is LoadResult.Error)
        scope.cancel()
    }
}
