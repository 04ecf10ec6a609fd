/*
 * Classifies the device from the current configuration on every read: television UI mode wins,
 * then a smallest width of 600dp or more makes a tablet, otherwise a phone. isMobile covers
 * tablets and phones alike, and isFireTv also needs an Amazon install.
 */
package tv.vhx.util

import android.content.res.Configuration
import tv.vhx.VHXApplication

// Read from the current configuration, so Robolectric's `television` qualifier makes a TV.
object Device {
    enum class Type { TV, TABLET, PHONE }

    val type: Type
        get() {
            val config = VHXApplication.res.configuration
            return when {
                config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
                config.smallestScreenWidthDp >= 600 -> Type.TABLET
                else -> Type.PHONE
            }
        }

    val isTv: Boolean get() = type == Type.TV
    val isFireTv: Boolean get() = isTv && VHXApplication.wasInstalledFromAmazon
    val isMobile: Boolean get() = !isTv

    fun isTablet(): Boolean = type == Type.TABLET
    fun isPhone(): Boolean = type == Type.PHONE
}
