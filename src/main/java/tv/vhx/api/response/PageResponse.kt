/*
 * One page of parsed items, with whether another page follows and the total count.
 */
package tv.vhx.api.response

import com.vimeo.player.ott.models.Item

data class PageResponse(val items: List<Item>, val pagination: Pagination)

data class Pagination(val hasNextPage: Boolean, val total: Int)
