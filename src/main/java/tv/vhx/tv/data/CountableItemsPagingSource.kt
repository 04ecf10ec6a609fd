package tv.vhx.tv.data

import androidx.paging.PagingSource
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

abstract class CountableItemsPagingSource : PagingSource<Int, Item>() {
    /**
     * Only subclasses write the count; readers get it read-only.
     */
    protected val mutableCount = MutableStateFlow(-1)

    /** The total number of items, -1 until the server gave it. */
    val count: StateFlow<Int> = mutableCount
}
