/*
 * A customer's id and, when present, email, as read by parseCustomer.
 */
package tv.vhx.api.models.subscription

data class CustomerWithOAuth(val id: Long, val email: String?)
