// Stand-in for the player SDK's searchable metadata (a cast or crew member, or a tag).
package com.vimeo.player.ott.models.video.metadata

// type: "cast", "crew" or "tag"
data class SearchableMetadata(val name: String, val type: String)
