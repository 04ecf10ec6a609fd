/*
 * Small helpers for views, fragments and text: debounced clicks, cutout-aware padding,
 * picture-in-picture state, a fragment tag and underlining.
 */
package tv.vhx.extension

import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

private const val CLICK_DEBOUNCE_MS = 1000L

fun debugLog(message: String) {
    Log.d("VHX", message)
}

fun Fragment.isInPictureInPictureMode(): Boolean = activity?.isInPictureInPictureMode == true

// Clicks within a second of the last handled one are ignored.
fun View.onClick(action: () -> Unit) {
    // Kept per listener and starting a full window back, so the first click passes; e.g. clicks at
    // 5000, 5600 and 6000 ms run, skip and run.
    var lastClickAt = -CLICK_DEBOUNCE_MS
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickAt >= CLICK_DEBOUNCE_MS) {
            lastClickAt = now
            action()
        }
    }
}

fun View.setViewCutoutInsetListener() {
    // Captured once, so each insets pass adds the cutout to the first padding instead of stacking;
    // e.g. top 8 plus cutout 24 gives 32 every time.
    val padding = Insets.of(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        Insets.add(padding, cutout).run { view.setPadding(left, top, right, bottom) }
        insets
    }
}

val Fragment.stackTag: String
    get() = this::class.java.name

fun String.underline(): CharSequence =
    SpannableString(this).apply { setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
