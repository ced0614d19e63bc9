/*
 * Converts density-independent pixels to whole screen pixels. Each overload only fetches Resources
 * from a fragment, context or view and hands off to the Resources version.
 */
package de.velvetec.music.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public final class DimensionUtilsKt {

    public static final int dpToPx(android.support.v4.app.Fragment fragment, int dp) {
        return dpToPx(fragment.getResources(), dp);
    }

    public static final int dpToPx(Resources resources, int dp) {
        // The cast truncates toward zero, so at a density of 1.5 a value of 5 dp gives 7.5 and
        // returns 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static final int dpToPx(Context context, int dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static final int dpToPx(View view, int dp) {
        return dpToPx(view.getResources(), dp);
    }

    public static final int fragmentDpToPx(android.support.v4.app.Fragment fragment, int dp) {
        return dpToPx(fragment.getResources(), dp);
    }
}
