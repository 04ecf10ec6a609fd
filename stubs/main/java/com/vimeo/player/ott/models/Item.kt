// Stand-in for the player SDK's base item model.
package com.vimeo.player.ott.models

open class Item(val id: Long, val title: String = "", val description: String? = null, val thumbnail: String? = null)
