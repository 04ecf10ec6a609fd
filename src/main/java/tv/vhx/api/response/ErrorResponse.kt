package tv.vhx.api.response

// An API error answer; details.limit is the concurrent stream limit of a 429.
class ErrorResponse(val details: Details?) {
    class Details(val limit: Int?)
}
