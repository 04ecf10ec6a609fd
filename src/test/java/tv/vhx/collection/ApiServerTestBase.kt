/*
 * Gives API-backed tests a shared lifecycle under Robolectric: the ApiServer is started before
 * each test and stopped after it. Subclasses read the site API client, open HomeActivity on an id,
 * log a user in, and poll the main looper until a value appears.
 */
package tv.vhx.collection

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.ApiServer
import tv.vhx.ui.access.await

// Its tests run under Robolectric (@RunWith is inherited) against the API stand-in.
@RunWith(RobolectricTestRunner::class)
abstract class ApiServerTestBase {
    /**
     * A getter, so each access reads BrandInteractor's current siteApiClient rather than one
     * captured when the test was built.
     */
    protected val client get() = BrandInteractor.siteApiClient

    @Before
    fun startApiServer() {
        ApiServer.start()
    }

    @After
    fun stopApiServer() {
        ApiServer.stop()
    }

    protected fun startHome(extra: String, id: Long): HomeActivity {
        // The extra names what HomeActivity opens, e.g. "collection_id" with 30L; setup() takes
        // the activity through create, start and resume.
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra(extra, id)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    protected fun logIn(userId: Long) {
        VHXApplication.preferences.userId = userId
        // Blocks until the permission update for the new userId completes; idling the main looper
        // then runs anything it posted to the main thread before the test goes on.
        AccessApiClient.updateUserPermissions().blockingGet()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Uses the shared await, so it fails with AssertionError if get never returns a non-null
     * value.
     */
    protected fun <T : Any> waitFor(get: () -> T?): T = await(get)
}
