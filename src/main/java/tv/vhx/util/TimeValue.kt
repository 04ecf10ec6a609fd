/*
 * Wraps a duration in milliseconds; seconds truncates, so 1500 ms reads as 1.
 */
package tv.vhx.util

data class TimeValue(val millis: Long) {
    val seconds: Long get() = millis / 1000

    companion object {
        fun seconds(s: Long) = TimeValue(s * 1000)
    }
}
