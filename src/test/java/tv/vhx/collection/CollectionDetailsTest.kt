/*
 * Checks the phone collection details screen and ItemDetailsViewModel: a collection's items and
 * their total, a series' season buttons that follow access, the details-section rule per
 * collection type, and a series that lists nothing until a season is chosen. Screen tests build
 * HomeActivity and poll its view tree with waitFor. Model tests collect the model's paging data
 * through a PagingDataPresenter launched on the MainScope. After each test that scope is cancelled
 * and the unlocked product ids are emptied, so later tests start with no collectors and nothing
 * unlocked.
 */
package tv.vhx.collection

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.home.HomeActivity
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import java.time.Duration

class CollectionDetailsTest : ApiServerTestBase() {
    /**
     * Main-dispatcher scope for the collectors started by listedTitles; tearDown cancels it.
     */
    private val scope = MainScope()
    /**
     * Counts each distinct PagingData the model emits; aSeriesListsNothingUntilASeasonIsSelected
     * waits on it.
     */
    private var listings = 0

    @After
    fun tearDown() {
        scope.cancel()
        // Some tests unlock products directly; clearing them keeps the next test locked.
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    private fun HomeActivity.shown(text: String): View? {
        val shown = arrayListOf<View>()
        // A TextView matches when its text contains the searched text, ignoring case, so "Season
        // 2" would also match a longer title that contains it.
        window.decorView.findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT)
        // Only a view actually on screen counts; returning null lets waitFor keep polling.
        return shown.firstOrNull { it.isShown }
    }

    // Collects the listed items the way a list would, counting the listings (one per paging source).
    private fun listedTitles(model: ItemDetailsViewModel): () -> List<String> {
        val presenter = object : PagingDataPresenter<ItemContext<Item>>() {
            // Events are ignored; the presenter is only used for its snapshot of loaded items.
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<ItemContext<Item>>) = Unit
        }
        scope.launch {
            model.itemDetailsViewState.mapNotNull { it.itemContentState.itemsPagingData }
                .distinctUntilChanged()
                .collectLatest {
                    listings++
                    presenter.collectFrom(it)
                }
        }
        // Returns a reader rather than a list, so callers can poll the latest snapshot inside
        // waitFor.
        return { presenter.snapshot().items.map { it.item.title } }
    }

    @Test
    fun showsTheCollectionItemsAndTheirTotal() {
        val collection = client.collection(30).get().blockingFirst()
        val page = client.collection(30).items(1, includeCollections = true).blockingFirst()
        val activity = startHome("collection_id", 30L)

        // Items arrive asynchronously, so the first item's title must be on screen before the
        // header is checked.
        waitFor { activity.shown(page.items.first().title) }
        assertEquals(collection.title, activity.findViewById<TextView>(R.id.collection_title).text.toString())
        // Formatted with the same plural resource and count as the screen, so the comparison does
        // not depend on the string's wording.
        val total = activity.resources.getQuantityString(R.plurals.collection_items_total, page.pagination.total, page.pagination.total)
        waitFor { activity.findViewById<TextView>(R.id.collection_items_total).takeIf { it.isShown && it.text == total } }
    }

    @Test
    fun aSeriesListsItsFirstSeasonAtOnceAndItsButtonsFollowAccess() {
        val activity = startHome("collection_id", 20L)
        // The title waited for is the first item of collection 21, which must show before any
        // season is picked.
        waitFor { activity.shown(client.collection(21).items(1, includeCollections = true).blockingFirst().items.first().title) }
        // Season 2's episodes are sold by the subscription
        waitFor { activity.shown("Season 2") }.performClick()
        // With no user and nothing unlocked, the season sold by the subscription offers Subscribe.
        waitFor { activity.shown(activity.getString(R.string.core_cta_subscribe)) }
        VHXApplication.preferences.userId = 100L
        // Setting the user and unlocking the brand product directly, without logIn, must be enough
        // to turn the button into Start watching.
        AccessApiClient.unlockedProductIdsLiveData.value = setOf(Branded.productId)
        waitFor { activity.shown(activity.getString(R.string.core_cta_start_watching)) }
    }

    @Test
    fun detailsSectionFollowsTheCollectionTypeUnlessHidden() {
        // Builds a fresh model for each case, gives it a Collection of the given type and reads
        // includeDetailsSection.
        fun included(type: CollectionType?, hide: Boolean = false) = ItemDetailsViewModel(hide).run {
            updateScreenState { it.copy(itemContext = ItemContext(Collection(1L, type = type))) }
            includeDetailsSection
        }
        assertFalse(included(CollectionType.GENERIC))
        assertFalse(included(CollectionType.DYNAMIC))
        assertTrue(included(CollectionType.SERIES))
        // A null type counts like a series, and hide overrides even a series.
        assertTrue(included(null))
        assertFalse(included(CollectionType.SERIES, hide = true))
    }

    @Test
    fun aSeriesListsNothingUntilASeasonIsSelected() {
        val model = ItemDetailsViewModel(hideDetailsSection = false)
        val titles = listedTitles(model)
        // firstOrError turns the collection stream into the single item the model loads.
        model.loadItem(client.collection(20).get().firstOrError())
        // The first listing is made before the item is known, the second one for the series.
        waitFor { listings.takeIf { it >= 2 } }
        // Gives the looper another 500 ms, so a late listing would already show before the empty
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(emptyList<String>(), titles())
        assertNull(model.getItemsTotal())

        // Selecting 21 must list its items without nested collections, in API order, set the total
        // to their count, and store the choice for series 20.
        model.selectedSeasonId = 21L
        val episodes = client.collection(21).items(1, includeCollections = false).blockingFirst().items.map { it.title }
        waitFor { titles().takeIf { it == episodes } }
        assertEquals(episodes.size, model.getItemsTotal())
        assertEquals(21L, VHXApplication.preferences.selectedSeason(20L))
    }
}
