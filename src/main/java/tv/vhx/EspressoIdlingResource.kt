package tv.vhx

// A plain counter of pending UI loads: it never goes below zero and never throws.
object EspressoIdlingResource {
    var count = 0
        private set

    @Synchronized
    fun increment() {
        count++
    }

    @Synchronized
    fun decrement() {
        if (count > 0) count--
    }
}
