package tv.vhx.extension

import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

private const val CLICK_DEBOUNCE_MS = 1000L

fun debugLog(message: String) {
    Log.d("VHX", message)
}

fun Fragment.isInPictureInPictureMode(): Boolean = activity?.isInPictureInPictureMode == true

// Clicks within a second of the last handled one are ignored.
fun View.onClick(action: () -> Unit) {
    var lastClickAt = -CLICK_DEBOUNCE_MS
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickAt >= CLICK_DEBOUNCE_MS) {
            lastClickAt = now
            action()
        }
    }
}

// Adds the display cutout's safe insets to the view's own padding.
fun View.setViewCutoutInsetListener() {
    val left = paddingLeft
    val top = paddingTop
    val right = paddingRight
    val bottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val cutout = insets.displayCutout
        view.setPadding(
            left + (cutout?.safeInsetLeft ?: 0),
            top + (cutout?.safeInsetTop ?: 0),
            right + (cutout?.safeInsetRight ?: 0),
            bottom + (cutout?.safeInsetBottom ?: 0)
        )
        insets
    }
}

val Fragment.stackTag: String
    get() = this::class.java.name

fun String.underline(): CharSequence =
    SpannableString(this).apply { setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
