// Stand-in for the player SDK's subtitle track.
package com.vimeo.player.core

data class TextTrack(val language: String, val label: String, val url: String)
