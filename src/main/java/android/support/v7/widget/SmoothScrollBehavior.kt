package android.support.v7.widget

import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.view.MotionEvent

/**
 * App bar behaviour for a detail screen: touching the app bar stops the list's running fling, so
 * the bar and the list do not scroll against each other.
 */
class SmoothScrollBehavior(private val recyclerView: RecyclerView) : AppBarLayout.Behavior() {

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent): Boolean {
        // Only the down event stops the fling; the event still reaches the base behaviour, so
        // dragging the bar works unchanged.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) recyclerView.stopScroll()
        return super.onInterceptTouchEvent(parent, child, ev)
    }
}
