/*
 * Robolectric tests of the site API client against the stub ApiServer, which is started before
 * each test and stopped after it. They check that collection items come page by page and that a
 * series lists its seasons only when collections are included. Each request is read with
 * blockingFirst, so a test waits for the stubbed response.
 */
package tv.vhx.api.client

import com.vimeo.player.ott.models.video.OttVideo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {

    @Before
    fun setUp() {
        ApiServer.start()
    }

    @After
    fun tearDown() {
        ApiServer.stop()
    }

    @Test
    fun collectionItemsComePageByPageUntilTheLastPage() {
        // On the stub, collection 30 spans two pages, a full first page of 20 and a last page.
        val collection = BrandInteractor.siteApiClient.collection(30)
        val first = collection.items(page = 1, includeCollections = true).blockingFirst()
        val last = collection.items(page = 2, includeCollections = true).blockingFirst()

        assertTrue(first.pagination.hasNextPage)
        assertFalse(last.pagination.hasNextPage)
        assertEquals(20, first.items.size)
        // The two pages together must hold exactly pagination.total ids with no repeats, so
        // overlapping or duplicated pages fail.
        val ids = (first.items + last.items).map { it.id }
        assertEquals(first.pagination.total, ids.toSet().size)
        assertEquals(ids.size, ids.toSet().size)
    }

    @Test
    fun seriesItemsAreItsSeasonsWhenCollectionsAreIncluded() {
        val series = BrandInteractor.siteApiClient.collection(20)
        val seasons = series.items(page = 1, includeCollections = true).blockingFirst().items

        // With collections included, series 20 lists seasons 21 and 22 in that order.
        assertEquals(listOf(21L, 22L), seasons.map { it.id })
        // The cast throws rather than failing an assertion if any item is not a Collection.
        assertTrue(seasons.all { (it as Collection).type == CollectionType.SEASON })
        // Without collections the same series yields only videos.
        val videos = series.items(page = 1, includeCollections = false).blockingFirst().items
        assertTrue(videos.isNotEmpty() && videos.all { it is OttVideo })
    }
}
