// Stand-in for the material-intro library (com.heinrichreimersoftware:material-intro), which no registry
// serves. Written from the calls of the app's AppIntroActivity only: one slide at a time (title, description,
// image, background colour, an optional action button), Back and Next buttons, the slide's permissions asked
// before moving on from it, a navigation policy, RESULT_OK after the last slide and RESULT_CANCELED on back
// from the first. Its views are built in code.
package com.heinrichreimersoftware.materialintro.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added slides one at a time and moves between them only through its Back and Next
 * buttons or the system back key, whereas the library's intro puts its slides in a pager that also
 * lets the user swipe between them.
 */
public class IntroActivity extends AppCompatActivity {
    private final List<SimpleSlide> slides = new ArrayList<>();
    private NavigationPolicy navigationPolicy;
    private boolean buttonBackVisible = true;
    private int position;
    private LinearLayout page;
    private TextView title, description;
    private ImageView image;
    private Button buttonCta, buttonBack, buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setTextSize(24);
        description = new TextView(this);
        description.setGravity(Gravity.CENTER);
        buttonCta = new Button(this);
        buttonBack = new Button(this);
        buttonBack.setText("Back");
        buttonBack.setOnClickListener(v -> previousSlide());
        buttonNext = new Button(this);
        buttonNext.setOnClickListener(v -> nextSlide());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(buttonBack);
        buttons.addView(buttonNext);
        for (View view : new View[]{image, title, description, buttonCta, buttons}) page.addView(view);
        setContentView(page);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showSlide(0);
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBackVisible = visible;
    }

    public void setNavigationPolicy(NavigationPolicy policy) {
        navigationPolicy = policy;
    }

    public boolean addSlide(SimpleSlide slide) {
        return slides.add(slide);
    }

    private void showSlide(int newPosition) {
        position = newPosition;
        SimpleSlide slide = slides.get(position);
        page.setBackgroundColor(ContextCompat.getColor(this, slide.background));
        image.setImageResource(slide.image);
        title.setText(slide.title);
        description.setText(slide.description);
        buttonCta.setVisibility(slide.buttonCtaLabel != 0 ? View.VISIBLE : View.GONE);
        if (slide.buttonCtaLabel != 0) buttonCta.setText(slide.buttonCtaLabel);
        buttonCta.setOnClickListener(slide.buttonCtaClickListener);
        buttonBack.setVisibility(buttonBackVisible && position > 0 ? View.VISIBLE : View.GONE);
        buttonNext.setText(position == slides.size() - 1 ? "Done" : "Next");
    }

    private void nextSlide() {
        if (navigationPolicy != null && !navigationPolicy.canGoForward(position)) return;
        List<String> missing = new ArrayList<>();
        for (String permission : slides.get(position).permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), position);
        } else if (position == slides.size() - 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            showSlide(position + 1);
        }
    }

    private void previousSlide() {
        if (navigationPolicy != null && !navigationPolicy.canGoBackward(position)) return;
        if (position == 0) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            showSlide(position - 1);
        }
    }

    @Override
    public void onBackPressed() {
        previousSlide();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an empty result (the request was cancelled) is no grant
        if (grantResults.length == 0) return;
        for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return;
        nextSlide();
    }
}
