/*
 * An exception type with no message or cause, distinguishable from other exceptions only by its
 * class.
 */
package tv.vhx.video

class GeoBlockedContentException : Exception()
