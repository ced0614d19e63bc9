/*
 * Image view that measures normally and then sets its height to its measured width, so its size
 * follows the width the parent allows.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class VerticalSquareImageView extends ImageView {
    public VerticalSquareImageView(Context context) {
        super(context);
    }
    public VerticalSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public VerticalSquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a view measured at 160 wide and 90 tall ends up 160 by 160.
        this.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredWidth());
    }
}
