/*
 * Bottom sheet behavior whose drag interception can be switched off. It also leaves touches over
 * the now-playing queue to that layout. setTouchEnabled sets a flag that every intercept check
 * reads first.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.velvetec.music.R;

public final class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts true, so the sheet intercepts like a plain BottomSheetBehavior until it is disabled.
     */
    private boolean touchEnabled = true;

    public CustomBottomSheetBehavior() {
        super();
    }
    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Only handles the touch when enabled and when it is outside the queue layout.
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!touchEnabled) return false;

        // The queue bounds are tested only when the base behavior wants the event. Coordinates are
        // rounded, so an x of 10.6 is tested as 11.
        return super.onInterceptTouchEvent(parent, child, event) && !parent.isPointInChildBounds(child.findViewById(R.id.fragment_nowplaying_queue_layout), Math.round(event.getX()), Math.round(event.getY()));
    }

    public final void setTouchEnabled(boolean enableTouch) {
        touchEnabled = enableTouch;
    }
}
