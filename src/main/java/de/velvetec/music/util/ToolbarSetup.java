package de.velvetec.music.util;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import de.velvetec.music.R;
import de.velvetec.music.ui.activity.MainActivity;

public final class ToolbarSetup {

    /**
     * Sets the title from the resource id and a menu icon whose click opens the START drawer of the
     * activity's drawer layout.
     */
    public static final void setupToolbar(final Toolbar toolbar, final MainActivity activity,
                                           int titleResId) {
        Intrinsics.checkParameterIsNotNull(toolbar, "toolbar");
        Intrinsics.checkParameterIsNotNull(activity, "activity");

        toolbar.setTitle(activity.getString(titleResId));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.daynight_ic_menu_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The drawer is opened at the start edge gravity, so it acts on the drawer
                // on the leading side in both layout directions.
                activity.getDrawerLayout().openDrawer(GravityCompat.START);
            }
        });
    }


}
