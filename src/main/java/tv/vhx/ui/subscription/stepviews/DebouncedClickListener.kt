package tv.vhx.ui.subscription.stepviews

import android.os.SystemClock
import android.view.View
import tv.vhx.R

private const val DEBOUNCE_MILLIS = 1000L

// The last click time is kept on the view, so listeners set again on the same view share it.
class DebouncedClickListener(
    private val view: View,
    private val intervalMillis: Long,
    private val onClick: () -> Unit
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val now = SystemClock.uptimeMillis()
        val lastClick = view.getTag(R.id.gates_last_click) as Long?
        if (lastClick != null && now - lastClick < intervalMillis) return
        view.setTag(R.id.gates_last_click, now)
        onClick()
    }
}

fun View.setOnClickListenerWithDebounce(listener: View.OnClickListener) {
    // One second window: a click 999 ms after an accepted one is ignored, and one 1000 ms after it
    // goes through.
    setOnClickListener(DebouncedClickListener(this, DEBOUNCE_MILLIS) { listener.onClick(this) })
}
