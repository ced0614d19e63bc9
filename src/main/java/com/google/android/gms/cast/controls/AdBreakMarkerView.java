/*
 * Draws ad break positions as small filled white circles along a horizontal track, placed in
 * proportion to the media duration. setDuration and setAdBreaks store the state that onDraw reads.
 * All three methods are synchronized on the view, so a redraw sees a consistent duration and list.
 * setAdBreaks creates the paint and requests a redraw, so no markers appear until it has been
 * called.
 */
package com.google.android.gms.cast.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public final class AdBreakMarkerView extends View
{
    private final int markerRadius;
    private List<com.google.android.gms.cast.AdBreakInfo> adBreaks;
    private Paint paint;
    /**
     * Starts at 1 so the scaling division in onDraw has a non-zero divisor before setDuration is
     * called.
     */
    private int totalDuration = 1;

    public AdBreakMarkerView(Context context)
    {
        super(context);
        Context viewContext = getContext();
        if (viewContext == null)
        {
            // Without a context the radius is a plain 3 pixels, not scaled by density.
            markerRadius = ((int)Math.round(3.0D));
            return;
        }
        float density = viewContext.getResources().getDisplayMetrics().density;
        // The radius is 3 density-independent pixels, so at density 2.0 it is 6 pixels.
        markerRadius = ((int)Math.round(density * 3.0D));
    }

    public final synchronized void setDuration(int duration)
    {
        totalDuration = duration;
    }

    public final synchronized void setAdBreaks(List<com.google.android.gms.cast.AdBreakInfo> markers, int value)
    {
        adBreaks = markers;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        invalidate();
    }

    @Override
    protected final synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if ((adBreaks == null) || (adBreaks.isEmpty())) {
            return;
        }
        int centerY = Math.round(getMeasuredHeight() / 2.0F);
        int trackWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (com.google.android.gms.cast.AdBreakInfo marker : adBreaks)
        {
            if (marker == null) continue;
            // Example: with a duration of 60000 ms, a 300-pixel track and left padding 10, a break
            // at 15000 ms is drawn at x = 15000 * 300 / 60000 + 10 = 85.
            long position = marker.getPlaybackPositionInMs();
            // Breaks before zero or past the duration are skipped, so every circle that is drawn
            // lies on the track.
            if ((position < 0L) || (position > totalDuration)) continue;
            // Scale the marker position onto the horizontal track.
            canvas.drawCircle((int)((double) position * trackWidth / totalDuration) + getPaddingLeft(), centerY, markerRadius, paint);
        }
    }
}
