/*
 * One API client, made on first access and shared by all callers.
 */
package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient

object BrandInteractor {
    val siteApiClient = VimeoOTTApiClient()
}
