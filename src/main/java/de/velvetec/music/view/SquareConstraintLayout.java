/*
 * Constraint layout that, after its normal measure pass, makes itself square, using its measured
 * height for both sides.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public final class SquareConstraintLayout extends ConstraintLayout {
    public SquareConstraintLayout(Context context) {
        super(context);
    }
    public SquareConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SquareConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width from the normal pass is discarded: for example, 300 wide by 200 tall becomes
        // 200 by 200.
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredHeight());
    }
}
