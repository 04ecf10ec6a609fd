/*
 * Flags a video target hands to its details screen.
 */
package tv.vhx.navigation

enum class NavigationOptions { TRAILER, FULLSCREEN }
