/*
 * Checks how Reason.fromHttpExceptionOrNull turns a refused stream's HTTP status into a playback
 * Reason. Each case builds a retrofit HttpException from an error Response with a JSON body, which
 * for 429 carries the device limit.
 */
package tv.vhx.video.playback

import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import tv.vhx.video.playback.VHXPlayerService.Reason

@RunWith(RobolectricTestRunner::class)
class ReasonTest {
    private fun reasonFor(code: Int, body: String = "{}") = Reason.fromHttpExceptionOrNull(
        HttpException(Response.error<Any>(code, ResponseBody.create(MediaType.get("application/json"), body)))
    )

    @Test
    fun mapsStreamRefusalsByHttpCode() {
        assertSame(Reason.Unauthorized, reasonFor(401))
        // 403 yields a new Reason.Unknown instance rather than a shared object, hence the type
        // check.
        assertTrue(reasonFor(403) is Reason.Unknown)
        assertSame(Reason.VideoNotFound, reasonFor(404))
        // The cast fails the test unless 429 maps to ConcurrentLimitExceeded; its limit is parsed
        // from details.limit in the body.
        val limited = reasonFor(429, """{"details":{"limit":2}}""") as Reason.ConcurrentLimitExceeded
        assertEquals(2, limited.errorResponse.details?.limit)
        // A status with no mapping, such as 503, gives null.
        assertNull(reasonFor(503))
    }
}
