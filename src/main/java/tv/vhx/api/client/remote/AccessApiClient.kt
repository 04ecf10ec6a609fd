/*
 * Signs users in and up and loads the product ids they may access, publishing both in LiveData
 * values that are set on the main thread through uiHandler. Sign-in and sign-up both post
 * credentials, parse the customer and pass it to signCustomerIn, which saves the id and email
 * before permissions are requested. With no user saved, the permission set is empty and no request
 * is made.
 */
package tv.vhx.api.client.remote

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import okhttp3.RequestBody
import org.json.JSONObject
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient.jsonBody
import tv.vhx.api.RestClient.request
import tv.vhx.api.models.parseCustomer
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.toLongs

object AccessApiClient {

    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    val customerLiveData = MutableLiveData<CustomerWithOAuth?>()

    /**
     * Deferred so the user id is read at subscription time, after signCustomerIn has saved it.
     */
    fun updateUserPermissions(): Single<Set<Long>> = Single.defer {
        VHXApplication.preferences.userId?.let { userId ->
            request("users/$userId/permissions") { JSONObject(it).getJSONArray("product_ids").toLongs().toSet() }
        } ?: Single.just(emptySet())
    }.doOnSuccess { VHXApplication.uiHandler.post { unlockedProductIdsLiveData.value = it } }

    fun signIn(email: String, password: String): Single<CustomerWithOAuth> =
        signInWith("sign_in", jsonBody("email" to email, "password" to password))

    fun signUp(name: String, email: String, password: String): Single<CustomerWithOAuth> =
        signInWith("sign_up", jsonBody("name" to name, "email" to email, "password" to password))

    // The customer a store receipt was linked to; none linked answers HttpException 404.
    fun customerForReceipt(receiptToken: String): Single<CustomerWithOAuth> =
        request("customers?receipt=${Uri.encode(receiptToken)}") { parseCustomer(JSONObject(it)) }

    // Saves the customer and loads their permissions at once; the answer comes when they are loaded.
    fun signCustomerIn(customer: CustomerWithOAuth): Single<CustomerWithOAuth> {
        VHXApplication.preferences.run {
            userId = customer.id
            userEmail = customer.email
        }
        VHXApplication.uiHandler.post { customerLiveData.value = customer }
        // Subscribed here at once so that permissions load even if the caller never subscribes;
        // cache lets the caller share that one run instead of requesting again, and errors from
        // this eager subscription are ignored.
        return updateUserPermissions().map { customer }.cache().also { it.subscribe({}, {}) }
    }

    private fun signInWith(path: String, body: RequestBody) =
        request(path, "POST", body) { parseCustomer(JSONObject(it)) }.flatMap(::signCustomerIn)
}
