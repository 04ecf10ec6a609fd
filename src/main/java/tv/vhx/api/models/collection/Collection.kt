/*
 * An Item with an optional CollectionType; only the id is required, and the title defaults to
 * empty.
 */
package tv.vhx.api.models.collection

import com.vimeo.player.ott.models.Item

class Collection(
    id: Long,
    title: String = "",
    description: String? = null,
    thumbnail: String? = null,
    val type: CollectionType? = null
) : Item(id, title, description, thumbnail)

enum class CollectionType { GENERIC, DYNAMIC, SERIES, SEASON }
