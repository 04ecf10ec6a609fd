/*
 * Shared support for the gate tests. GateTest starts the ApiServer with nothing unlocked before
 * each test. After it, GateTest flushes the main looper, resets the Store and stops the server.
 * The top-level helpers open HomeActivity, find the screen and gate step it shows, click and read
 * views, buy through BillingViewModel and fill the sign-up form. await is the polling loop every
 * wait here builds on.
 */
package tv.vhx.ui.access

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.ReceiptData
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.ApiServer
import tv.vhx.stubs.store.Store

abstract class GateTest {
    @Before
    fun startServer() {
        ApiServer.start()
        // Clears any unlocked products a previous test may have left.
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

// Lets the main looper run until [find] gives a value.
fun <T : Any> await(find: () -> T?): T {
    // 750 rounds of 20 ms of looper time plus a 20 ms sleep give about 15 s of looper time and
    // about 30 s of wall time before failing.
    repeat(750) {
        // Advances the main looper's clock so delayed posts run; the sleep then gives background
        // threads time to deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        find()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

fun waitUntil(check: () -> Boolean) {
    // false maps to null, so await keeps polling until check returns true.
    await { check().takeIf { it } }
}

fun launchHome(intent: Intent? = null) =
    Robolectric.buildActivity(HomeActivity::class.java, intent).setup()

fun HomeActivity.shownScreen(): Fragment? = supportFragmentManager.findFragmentById(R.id.home_container)

/**
 * Gate steps live in the gate fragment's child manager, under gate_fragment_content.
 */
fun Fragment.shownStep(): Fragment? = childFragmentManager.findFragmentById(R.id.gate_fragment_content)

/**
 * requireView throws if the fragment has no view yet.
 */
fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

// Buys through the app, the store stand-in answering success: the purchase's receipt.
fun buy(sku: String, productId: Long): ReceiptData {
    Store.setNextPurchaseResult(Store.Result.SUCCESS)
    // The activity is built but not set up and only hosts the purchase. test() subscribes a
    // TestObserver whose values() is polled until exactly one result has arrived.
    val bought = BillingViewModel.buy(Robolectric.buildActivity(FragmentActivity::class.java).get(), sku, productId).test()
    // value!! fails the test if the single result carries no receipt.
    return await { bought.values().singleOrNull() }.value!!
}

fun Fragment.signUp() {
    // Fills name, email and password, then submits the form.
    listOf(R.id.gates_field_name to "Ann", R.id.gates_field_email to "ann@example.com", R.id.gates_field_password to "secret")
        .forEach { (id, value) -> requireView().findViewById<EditText>(id).setText(value) }
    click(R.id.gates_field_submit)
}
