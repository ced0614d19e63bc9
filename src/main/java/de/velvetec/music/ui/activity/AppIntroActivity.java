/*
 * Runs the first-start introduction as three slides: a welcome slide, a slide asking for external
 * storage read and write permissions, and a slide offering to enable artist metadata. Navigation
 * is allowed both ways on every slide, and the back button is hidden.
 */
package de.velvetec.music.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import de.velvetec.music.R;

public final class AppIntroActivity extends IntroActivity
        implements NavigationPolicy {

    /**
     * Returning true for every position means no slide ever blocks moving forward.
     */
    @Override
    public boolean canGoForward(int position) {
        return true;
    }

    @Override
    public boolean canGoBackward(int position) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button is hidden even though backward navigation is allowed by the policy
        // below.
        setButtonBackVisible(false);
        // This activity acts as its own navigation policy, so canGoForward and canGoBackward above
        // decide what is allowed.
        setNavigationPolicy(this);
        addSlide(new SimpleSlide.Builder()
                .title(R.string.app_name)
                .description(R.string.intro_welcome_description)
                .image(R.drawable.intro_ic_launcher_flat_192dp)
                .background(R.color.primary)
                .backgroundDark(R.color.primary_dark)
                .build());
        // This slide lists the read and write external storage permissions that go with it.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.intro_storage_permission)
                .description(R.string.intro_storage_permission_description)
                .image(R.drawable.intro_ic_sd_storage_black_transparent_128dp)
                .background(R.color.primary)
                .backgroundDark(R.color.primary_dark)
                .permissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .build());
        // The call-to-action on this slide is an opt-in: it hides itself and stores the choice.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.pref_artist_metadata_title)
                .description(R.string.intro_artist_metadata_description)
                .image(R.drawable.intro_ic_people_black_transparent_128dp)
                .background(R.color.primary)
                .backgroundDark(R.color.primary_dark)
                .buttonCtaLabel(R.string.enable)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Hiding the button right away keeps it from being pressed twice on this
                        // slide.
                        view.setVisibility(View.GONE);
                        // The artist_metadata flag is written to the app's default shared
                        // preferences. apply() saves it asynchronously, and the flag is only ever
                        // set to true here.
                        PreferenceManager.getDefaultSharedPreferences(AppIntroActivity.this).edit()
                                .putBoolean("artist_metadata", true).apply();
                    }
                })
                .build()
        );
    }
}
