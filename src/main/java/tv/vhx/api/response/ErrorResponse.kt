package tv.vhx.api.response

// details.limit is the concurrent stream limit of a 429 answer.
class ErrorResponse(val details: Details?) {
    /**
     * limit is null when the answer gives none.
     */
    class Details(val limit: Int?)
}
