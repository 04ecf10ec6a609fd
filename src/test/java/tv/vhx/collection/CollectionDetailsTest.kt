package tv.vhx.collection

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.ApiServer
import tv.vhx.ui.item.ItemContext
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CollectionDetailsTest {
    private val client get() = BrandInteractor.siteApiClient
    private val scope = MainScope()
    private var listings = 0

    @Before
    fun setUp() {
        ApiServer.start()
    }

    @After
    fun tearDown() {
        scope.cancel()
        ApiServer.stop()
    }

    private fun <T : Any> waitFor(get: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.takeIf { it.isShown }?.text?.toString())

    // Collects the listed items the way a list would, counting the listings (one per paging source).
    private fun listedTitles(model: ItemDetailsViewModel): () -> List<String> {
        val presenter = object : PagingDataPresenter<ItemContext<Item>>() {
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
        return { presenter.snapshot().items.map { it.item.title } }
    }

    @Test
    fun showsTheCollectionItemsAndTheirTotal() {
        val collection = client.collection(30).get().blockingFirst()
        val page = client.collection(30).items(1, includeCollections = false).blockingFirst()
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("collection_id", 30L)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

        waitFor { texts(activity.window.decorView).takeIf { page.items.first().title in it } }
        assertEquals(collection.title, activity.findViewById<TextView>(R.id.collection_title).text.toString())
        val total = activity.resources.getQuantityString(R.plurals.collection_items_total, page.pagination.total, page.pagination.total)
        waitFor { activity.findViewById<TextView>(R.id.collection_items_total).takeIf { it.isShown && it.text == total } }
    }

    @Test
    fun detailsSectionFollowsTheCollectionTypeUnlessHidden() {
        fun included(type: CollectionType?, hide: Boolean = false) = ItemDetailsViewModel(hide).run {
            updateScreenState { it.copy(itemContext = ItemContext(Collection(1L, type = type))) }
            includeDetailsSection
        }
        assertFalse(included(CollectionType.GENERIC))
        assertFalse(included(CollectionType.DYNAMIC))
        assertTrue(included(CollectionType.SERIES))
        assertTrue(included(null))
        assertFalse(included(CollectionType.SERIES, hide = true))
    }

    @Test
    fun aSeriesListsNothingUntilASeasonIsSelected() {
        val model = ItemDetailsViewModel(hideDetailsSection = false)
        val titles = listedTitles(model)
        model.loadItem(client.collection(20).get().firstOrError())
        // The first listing is made before the item is known, the second one for the series.
        waitFor { listings.takeIf { it >= 2 } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(emptyList<String>(), titles())
        assertNull(model.getItemsTotal())

        model.selectedSeasonId = 21L
        val episodes = client.collection(21).items(1, includeCollections = false).blockingFirst().items.map { it.title }
        waitFor { titles().takeIf { it == episodes } }
        assertEquals(episodes.size, model.getItemsTotal())
        assertEquals(21L, VHXApplication.preferences.selectedSeason(20L))
    }
}
