// Stands in for the player SDK's view extensions
package com.vimeo.player.extensions

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

// Single and double taps on the view; children's own clicks still come first
@SuppressLint("ClickableViewAccessibility")
fun View.onTapListener(onSingleTap: () -> Unit, onDoubleTap: () -> Unit) {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleTap()
            return true
        }
    })
    setOnTouchListener { _, event -> detector.onTouchEvent(event) }
}
