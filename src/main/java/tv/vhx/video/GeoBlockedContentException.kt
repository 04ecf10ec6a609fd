package tv.vhx.video

// The video may not be watched from the user's region.
class GeoBlockedContentException(cause: Throwable? = null) : Exception(cause)
