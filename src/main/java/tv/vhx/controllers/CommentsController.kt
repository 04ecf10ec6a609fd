/*
 * Comment access for one video: a paging source that reads pages of PER_PAGE comments from page 1,
 * and post(), which checks permission before sending and reports a Result. Post results are
 * delivered from a coroutine in the given scope.
 */
package tv.vhx.controllers

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.controllers.access.AccessController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

class CommentsController(
    private val itemContext: ItemContext<OttVideo>,
    private val viewModelScope: CoroutineScope
) {

    sealed class Result {
        class Failed(val reason: String) : Result()
        object NeedPermission : Result()
        object Success : Result()
    }

    /**
     * A getter, so each use builds the client from the current site client.
     */
    private val videoClient get() = BrandInteractor.siteApiClient.video(itemContext.item.id)

    fun createPagingSource(): PagingSource<Int, CommentItem> = object : PagingSource<Int, CommentItem>() {
        // No refresh key, so a refresh starts again from page 1.
        override fun getRefreshKey(state: PagingState<Int, CommentItem>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentItem> {
            // A null key loads page 1. If that page has a next page the next key is 2; there is
            // never a previous key.
            val page = params.key ?: 1
            return try {
                val result = videoClient.comments(page, PER_PAGE).await()
                LoadResult.Page(result.comments.map(::CommentItem), null, if (result.hasNextPage) page + 1 else null)
            } catch (e: Exception) {
                LoadResult.Error(e)
            }
        }
    }

    fun post(content: String, onResult: (Result) -> Unit) {
        // Without permission the callback runs at once and nothing is sent.
        if (!AccessController.canComment(itemContext)) return onResult(Result.NeedPermission)
        viewModelScope.launch {
            onResult(
                try {
                    videoClient.postComment(content).await()
                    Result.Success
                } catch (e: Exception) {
                    // The failure message is a fixed string, not the exception's text.
                    Result.Failed(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error))
                }
            )
        }
    }

    private companion object {
        const val PER_PAGE = 20
    }
}
