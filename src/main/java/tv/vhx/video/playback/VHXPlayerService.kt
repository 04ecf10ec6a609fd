/*
 * Maps HTTP failures of stream requests to Reason exceptions and installs that mapping, together
 * with the signed-in user id, into the player library's global stream hooks. connectStreamProvider
 * sets both lambdas. After that, each stream error passes through fromHttpExceptionOrNull, and any
 * error it leaves unmapped is passed on unchanged.
 */
package tv.vhx.video.playback

import com.vimeo.player.core.PlaybackInfo
import com.vimeo.player.ott.models.video.OttStreamProvider
import org.json.JSONObject
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.response.ErrorResponse

class VHXPlayerService {
    sealed class Reason(message: String? = null) : Exception(message) {
        object UnsupportedDrmLicense : Reason()
        object FileNotFound : Reason()
        class ConcurrentLimitExceeded(val errorResponse: ErrorResponse) : Reason()
        object Unauthorized : Reason()
        class Unknown(message: String?) : Reason(message)
        object VideoNotFound : Reason()
        object OfflinePlaybackUnavailable : Reason()

        companion object {
            // Null for server trouble (5xx): a downloaded copy may still play then
            fun fromHttpExceptionOrNull(e: HttpException): Reason? = when (e.code()) {
                401 -> Unauthorized
                // A 403 becomes Unknown carrying the geoblocked message text, not a dedicated
                // case.
                403 -> Unknown(VHXApplication.getString(R.string.video_player_errors_geoblocked_message_error))
                404 -> VideoNotFound
                // Only 429 reads the response body; any other 4xx not listed above keeps the HTTP
                // status message.
                429 -> ConcurrentLimitExceeded(errorResponseOf(e))
                in 400..499 -> Unknown(e.message())
                else -> null
            }

            // The body reads {"details":{"limit":N}}
            private fun errorResponseOf(e: HttpException): ErrorResponse {
                // A missing body, or a body that is not JSON, falls back to null details instead
                // of throwing.
                val details = runCatching {
                    JSONObject(e.response()?.errorBody()?.string() ?: "{}").optJSONObject("details")
                }.getOrNull()
                // A missing details object or limit key gives Details(null);
                // {"details":{"limit":3}} gives Details(3).
                return ErrorResponse(ErrorResponse.Details(details?.takeIf { it.has("limit") }?.getInt("limit")))
            }
        }
    }
}

// Stream requests carry the signed-in user; a refused remote stream reaches the app as its Reason
internal fun connectStreamProvider() {
    // The lambda reads the preference each time it runs instead of capturing the id present now.
    OttStreamProvider.userId = { VHXApplication.preferences.userId }
    PlaybackInfo.streamErrorMapper = { VHXPlayerService.Reason.fromHttpExceptionOrNull(it) ?: it }
}
