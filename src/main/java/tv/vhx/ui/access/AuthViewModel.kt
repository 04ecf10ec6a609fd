package tv.vhx.ui.access

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth

/** Signs customers in or up; AccessApiClient signs an answered customer in on this device. */
class AuthViewModel {

    fun signIn(email: String, password: String): Single<CustomerWithOAuth> =
        AccessApiClient.signIn(email, password).observeOn(AndroidSchedulers.mainThread())

    fun signUp(name: String, email: String, password: String): Single<CustomerWithOAuth> =
        AccessApiClient.signUp(name, email, password).observeOn(AndroidSchedulers.mainThread())

    fun signCustomerIn(customer: CustomerWithOAuth) {
        AccessApiClient.signCustomerIn(customer)
    }
}
