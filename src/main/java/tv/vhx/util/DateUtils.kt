/*
 * Formats a scheduled time as a medium date with a short time, in the default locale.
 */
package tv.vhx.util

import java.text.DateFormat
import java.util.Date

object DateUtils {
    fun getLiveEventScheduledFormattedTime(date: Date): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
}
