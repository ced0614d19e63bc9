/*
 * Image view that measures normally and then takes its measured height as its width too. A view 90
 * px tall therefore ends up 90 px wide.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class HorizontalSquareImageView extends ImageView {
    public HorizontalSquareImageView(Context context) {
        super(context);
    }
    public HorizontalSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public HorizontalSquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height comes from the parent's height spec, and any width the parent asked for is
        // overridden.
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredHeight());
    }
}
