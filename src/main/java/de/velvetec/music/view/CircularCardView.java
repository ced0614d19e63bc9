/*
 * Card view that is always as tall as it is wide and rounds its corners by half its width, which
 * makes it a circle.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public final class CircularCardView extends CardView {
    public CircularCardView(Context context) {
        super(context);
    }
    public CircularCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredWidth());
        // Example: a measured width of 120 px gives a height of 120 px and a radius of 60, so the
        // corners meet in a full circle.
        this.setRadius(this.getMeasuredWidth() / 2.0F);
    }
}
