package tv.vhx.billing

// Google Play sells each sku as it is named.
class GoogleBillingApi : BillingApi("google")
