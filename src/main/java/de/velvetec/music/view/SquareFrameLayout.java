/*
 * Frame layout that becomes square by passing the height spec for both dimensions, so the parent's
 * width spec is never consulted.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class SquareFrameLayout extends FrameLayout{
    public SquareFrameLayout(Context context) {
        super(context);
    }
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact 200 px height spec, the frame measures 200 by 200 and its children are
        // measured within that square.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
