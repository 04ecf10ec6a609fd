/*
 * Counts pending work under a lock; decrement stops at zero instead of going negative.
 */
package tv.vhx

object EspressoIdlingResource {
    private var count = 0

    @Synchronized
    fun increment() {
        count++
    }

    @Synchronized
    fun decrement() {
        if (count > 0) count--
    }
}
