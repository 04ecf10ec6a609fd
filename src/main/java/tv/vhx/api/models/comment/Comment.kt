/*
 * Value types for one comment and for a page of comments with a flag for whether more follow.
 */
package tv.vhx.api.models.comment

data class Comment(
    val id: Long,
    val userId: Long,
    val userName: String,
    val content: String,
    val createdAt: String,
    val wasDeleted: Boolean
)

data class CommentsPage(val comments: List<Comment>, val hasNextPage: Boolean)
