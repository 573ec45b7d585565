/*
 * Turns raw touch events on a view into four swipe callbacks. onTouch hands every event to a
 * GestureDetector, and its fling handler measures how far the finger travelled between the first
 * and last event, then calls one of the open onSwipe methods. Subclasses override only the
 * directions they need, and the rest do nothing.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown keeps the detector receiving the rest of the gesture, which
        // is what lets onFling fire at all.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent,
            velocityX: Float, velocityY: Float
        ): Boolean {
            // With no starting event there is no travel to measure, so the fling is left
            // unhandled.
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            // The larger axis decides the direction; distance and speed must both exceed 100.
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > 100 && abs(velocityX) > 100) {
                    if (diffX > 0) onSwipeRight() else onSwipeLeft()
                    return true
                }
            } else if (abs(diffY) > 100 && abs(velocityY) > 100) {
                // Screen y grows downward, so a move from y 200 to y 450 gives diffY 250 and
                // counts as a swipe toward the bottom.
                if (diffY > 0) onSwipeBottom() else onSwipeTop()
                return true
            }
            return false
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    open fun onSwipeTop() {}
    open fun onSwipeBottom() {}
    open fun onSwipeLeft() {}
    open fun onSwipeRight() {}
}
