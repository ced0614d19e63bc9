/*
 * Draws a solid, anti-aliased rounded rectangle that fills the drawable's bounds and gives the
 * view system the same rounded outline. Radius and colour can be changed after construction, and
 * each setter calls invalidateSelf so the new value shows on the next draw.
 */
package de.velvetec.music.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class RoundedDrawable extends Drawable {

    private float radius;
    private final Paint paint;

    public final void setRadius(float radius) {
        System.out.println(radius);
        this.radius = radius;
        invalidateSelf();
    }

    public final void setColor(int color) {
        System.out.println(color);
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The rectangle always spans the full current bounds, and the same radius is used on both
        // axes, so the corners are circular arcs.
        canvas.drawRoundRect(
                getBounds().left,getBounds().top,getBounds().right,getBounds().bottom,
                radius,radius,
                paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave parts of the bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        // This matches the drawn shape, so elevation shadows and outline clipping follow the
        // rounded corners rather than the square bounds.
        outline.setRoundRect(getBounds(), radius);
    }



    public RoundedDrawable(int color, float radius) {
        // ANTI_ALIAS_FLAG keeps the rounded corners smooth.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.radius = radius;
        paint.setColor(color);
    }

}
