package de.velvetec.music.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.heinrichreimersoftware.materialintro.b.c_2;

import de.velvetec.music.R;

public final class AppIntroActivity extends com.heinrichreimersoftware.materialintro.a.a_2
        implements com.heinrichreimersoftware.materialintro.a.b_2 {

    @Override
    public boolean a(int position) {
        return true;
    }

    @Override
    public boolean b(int position) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intro is set up with this activity as its navigation policy, then three slides are
        // added: welcome, storage permission and optional artist metadata.
        b(false);
        a((com.heinrichreimersoftware.materialintro.a.b_2) this);
        a(new c_2.a_2()
                .c(R.string.app_name)
                .d(R.string.intro_welcome_description)
                .e(R.drawable.intro_ic_launcher_flat_192dp)
                .a(R.color.primary)
                .b(R.color.primary_dark)
                .a());
        // This slide requests the storage permissions the app uses to read the local music
        // library.
        a(new c_2.a_2()
                .c(R.string.intro_storage_permission)
                .d(R.string.intro_storage_permission_description)
                .e(R.drawable.intro_ic_sd_storage_black_transparent_128dp)
                .a(R.color.primary)
                .b(R.color.primary_dark)
                .a(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
                .a());
        a(new c_2.a_2()
                .c(R.string.pref_artist_metadata_title)
                .d(R.string.intro_artist_metadata_description)
                .e(R.drawable.intro_ic_people_black_transparent_128dp)
                .a(R.color.primary)
                .b(R.color.primary_dark)
                .f(R.string.enable)
                .a(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Hiding the button prevents a second tap. The preference is written
                        // asynchronously with apply, and there is no way to turn it back off from
                        // here.
                        view.setVisibility(View.GONE);
                        PreferenceManager.getDefaultSharedPreferences(AppIntroActivity.this).edit()
                                .putBoolean("artist_metadata", true).apply();
                    }
                })
                .a()
        );
    }
}
