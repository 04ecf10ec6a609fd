package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.RestClient.jsonBody
import tv.vhx.api.RestClient.request
import tv.vhx.api.models.parseCustomer
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.toLongs

// The signed-in customer and the products unlocked for them.
object AccessApiClient {

    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    val customerLiveData = MutableLiveData<CustomerWithOAuth?>()

    // Signed out, nothing is unlocked.
    fun updateUserPermissions(): Single<Set<Long>> = Single.defer<Set<Long>> {
        val userId = VHXApplication.preferences.userId
        if (userId == null) {
            Single.just(emptySet<Long>())
        } else {
            request({ it.permissions(userId) }) { JSONObject(it).getJSONArray("product_ids").toLongs().toSet() }
        }
    }.doOnSuccess { VHXApplication.uiHandler.post { unlockedProductIdsLiveData.value = it } }

    fun signIn(email: String, password: String): Single<CustomerWithOAuth> =
        signInWith { it.signIn(jsonBody("email" to email, "password" to password)) }

    fun signUp(name: String, email: String, password: String): Single<CustomerWithOAuth> =
        signInWith { it.signUp(jsonBody("name" to name, "email" to email, "password" to password)) }

    // The customer a store receipt was linked to; none linked answers HttpException 404.
    fun customerForReceipt(receiptToken: String): Single<CustomerWithOAuth> = customer { it.customer(receiptToken) }

    fun signCustomerIn(customer: CustomerWithOAuth) {
        VHXApplication.preferences.run {
            userId = customer.id
            userEmail = customer.email
            userToken = customer.token
        }
        VHXApplication.uiHandler.post { customerLiveData.value = customer }
    }

    private fun customer(call: (RestClient.ApiService) -> Call<ResponseBody>) =
        request(call) { parseCustomer(JSONObject(it)) }

    private fun signInWith(call: (RestClient.ApiService) -> Call<ResponseBody>) = customer(call)
        .doOnSuccess { signCustomerIn(it) }
        .flatMap { customer -> updateUserPermissions().map { customer } }
}
