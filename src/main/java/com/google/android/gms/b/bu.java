package com.google.android.gms.b;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public final class bu extends View
{
    private final int a;
    private List<com.google.android.gms.cast.AdBreakInfo> c;
    private Paint d;
    private int b = 1;

    public bu(Context context)
    {
        super(context);
        Context viewContext = getContext();
        if (viewContext == null)
        {
            // Without a context the radius falls back to 3 pixels, with no density scaling.
            a = ((int)Math.round(3.0D));
            return;
        }
        float density = viewContext.getResources().getDisplayMetrics().density;
        // Example: density 2.0 gives a 6-pixel marker radius.
        a = ((int)Math.round(density * 3.0D));
    }

    public final synchronized void a(int duration)
    {
        // Defaults to 1, so the division in onDraw never sees zero unless a caller sets 0.
        b = duration;
    }

    public final synchronized void a(List<com.google.android.gms.cast.AdBreakInfo> markers, int value)
    {
        c = markers;
        // Flag 1 turns on anti-aliasing; color -1 is opaque white.
        d = new Paint(1);
        d.setColor(-1);
        d.setStyle(Paint.Style.FILL);
        invalidate();
    }

    @Override
    protected final synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if ((c == null) || (c.isEmpty())) {
            return;
        }
        int centerY = Math.round(getMeasuredHeight() / 2.0F);
        int trackWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (com.google.android.gms.cast.AdBreakInfo marker : c)
        {
            if (marker == null) continue;
            long position = marker.getPlaybackPositionInMs();
            // Markers before the start or beyond the duration are not drawn.
            if ((position < 0L) || (position > b)) continue;
            // Scale the marker position onto the horizontal track.
            canvas.drawCircle((int)((double) position * trackWidth / b) + getPaddingLeft(), centerY, a, d);
        }
    }
}
