/*
 * Loads a collection's items into a Leanback adapter one page per loadMore call, on the main
 * dispatcher of the given scope. It keeps the next page number and drops calls while a load runs
 * or after the last page. Callbacks report the start, the end, a failure and an empty first page.
 */
package tv.vhx.browse

import androidx.leanback.widget.ArrayObjectAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection

class CollectionItemsSource(
    private val siteApiClient: VimeoOTTApiClient,
    private val collection: Collection,
    private val coroutineScope: CoroutineScope,
    private val onLoadStarted: () -> Unit,
    private val onLoadFinished: () -> Unit,
    private val onLoadFailed: (Throwable) -> Unit,
    private val onEmpty: () -> Unit,
) {
    var adapter: ArrayObjectAdapter? = null

    // Null once the last page is loaded.
    private var nextPage: Int? = 1
    private var loadJob: Job? = null

    fun loadMore() {
        val page = nextPage ?: return
        // A call made during a load is dropped, not queued, so the same page is never loaded twice
        // at once.
        if (loadJob?.isActive == true) return
        loadJob = coroutineScope.launch(Dispatchers.Main) {
            onLoadStarted()
            try {
                val response = siteApiClient.collection(collection.id)
                    .items(page = page, includeCollections = false)
                    .awaitFirst()
                // Page 2 with hasNextPage gives 3, and without it null stops further loads; a
                // failed page leaves nextPage as it was, so the next call retries it.
                nextPage = if (response.pagination.hasNextPage) page + 1 else null
                adapter?.let { it.addAll(it.size(), response.items) }
                if (page == 1 && response.items.isEmpty()) onEmpty()
                onLoadFinished()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onLoadFailed(e)
            }
        }
    }
}
