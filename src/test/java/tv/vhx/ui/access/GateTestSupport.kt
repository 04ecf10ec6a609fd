package tv.vhx.ui.access

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.ApiServer
import tv.vhx.stubs.store.Store

abstract class GateTest {
    @Before
    fun startServer() {
        ApiServer.start()
        AccessApiClient.unlockedProductIdsLiveData.value = emptySet()
    }

    @After
    fun stopServer() {
        // Runs what is posted, such as LiveData values, which a later test would otherwise never get
        shadowOf(Looper.getMainLooper()).idle()
        Store.reset()
        ApiServer.stop()
    }
}

// One main looper task at a time, leaving io threads time to subscribe before the next task.
fun <T> await(find: () -> T?): T {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(1500) {
        Thread.sleep(5)
        if (!looper.isIdle) looper.runOneTask()
        find()?.let { return it }
    }
    throw AssertionError("Timed out")
}

fun waitUntil(check: () -> Boolean) {
    await { check().takeIf { it } }
}

fun launchHome(intent: Intent? = null) =
    Robolectric.buildActivity(HomeActivity::class.java, intent).setup()

fun HomeActivity.shownScreen(): Fragment? = supportFragmentManager.findFragmentById(R.id.home_container)

fun Fragment.shownStep(): Fragment? = childFragmentManager.findFragmentById(R.id.gate_fragment_content)

fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

fun Fragment.signUp() {
    listOf(R.id.gates_field_name to "Ann", R.id.gates_field_email to "ann@example.com", R.id.gates_field_password to "secret")
        .forEach { (id, value) -> requireView().findViewById<EditText>(id).setText(value) }
    click(R.id.gates_field_submit)
}
