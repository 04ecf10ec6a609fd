/*
 * Keeps the base billing behavior unchanged, passing skus to the "google" store as they are.
 */
package tv.vhx.billing

class GoogleBillingApi : BillingApi("google")
