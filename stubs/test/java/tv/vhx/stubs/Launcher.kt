// Stands in for a device: starts the API stand-in, runs HomeActivity under Robolectric and prints the screen.
package tv.vhx.stubs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tv.vhx.home.HomeActivity
import kotlin.system.exitProcess

/**
 * Usage: Launcher [tv] [video ID | live ID | collection ID | purchase ID] [data FILE]
 * With no screen named, HomeActivity shows its own first screen (the welcome gate).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    companion object {
        private val EXTRAS = mapOf(
            "video" to HomeActivity.EXTRA_VIDEO_ID,
            "live" to HomeActivity.EXTRA_LIVE_EVENT_ID,
            "collection" to HomeActivity.EXTRA_COLLECTION_ID,
            "purchase" to HomeActivity.EXTRA_PURCHASE_VIDEO_ID
        )

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("launcher.args", args.joinToString(" "))
            val result = JUnitCore().run(Request.method(Launcher::class.java, "launch"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** Runs the main looper until the screen stops changing or the time is up. */
        fun settle(millis: Long = 4000) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
    }

    @Test
    fun launch() {
        val words = System.getProperty("launcher.args", "").split(" ").filter { it.isNotBlank() && it != "start" }
        if ("tv" in words) RuntimeEnvironment.setQualifiers("+television")
        val data = words.indexOf("data").takeIf { it >= 0 }?.let { words[it + 1] } ?: "stubs/data.json"
        System.setProperty("stubs.data", data)
        println("API stand-in at " + ApiServer.start(data))
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
        EXTRAS.forEach { (word, extra) ->
            words.indexOf(word).takeIf { it >= 0 }?.let { intent.putExtra(extra, words[it + 1].toLong()) }
        }
        ShadowLog.stream = null
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        settle()
        ApiServer.stop()
        println("Screen:")
        print(activity.window.decorView, 1)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { print(it.window!!.decorView, 1) }
        ShadowToast.getTextOfLatestToast()?.let { println("  Toast \"$it\"") }
    }

    private fun print(view: View, depth: Int) {
        if (!view.isShown) return
        // Only the app's own ids (package 0x7f) have names here
        val id = if (view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        if (id != null || text != null) {
            println("  ".repeat(depth) + listOfNotNull(id ?: view.javaClass.simpleName, text?.let { "\"$it\"" }).joinToString(" "))
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}
