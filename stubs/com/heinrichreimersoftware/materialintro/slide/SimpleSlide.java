// Part of the stand-in for the material-intro library, which no registry serves; see IntroActivity.
package com.heinrichreimersoftware.materialintro.slide;

import android.view.View;

/** One intro page: title, description, image and colours as resources, optional permissions and action button. */
public final class SimpleSlide {
    public final int title, description, image, background, buttonCtaLabel;
    public final String[] permissions;
    public final View.OnClickListener buttonCtaClickListener;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        buttonCtaLabel = builder.buttonCtaLabel;
        permissions = builder.permissions;
        buttonCtaClickListener = builder.buttonCtaClickListener;
    }

    public static final class Builder {
        private int title, description, image, background, buttonCtaLabel;
        private String[] permissions = new String[0];
        private View.OnClickListener buttonCtaClickListener;

        public Builder title(int title) { this.title = title; return this; }

        public Builder description(int description) { this.description = description; return this; }

        public Builder image(int image) { this.image = image; return this; }

        public Builder background(int background) { this.background = background; return this; }

        /** The intro pages here have one background colour: the dark one is not used. */
        public Builder backgroundDark(int backgroundDark) { return this; }

        public Builder permissions(String[] permissions) { this.permissions = permissions; return this; }

        public Builder buttonCtaLabel(int buttonCtaLabel) { this.buttonCtaLabel = buttonCtaLabel; return this; }

        public Builder buttonCtaClickListener(View.OnClickListener listener) { this.buttonCtaClickListener = listener; return this; }

        public SimpleSlide build() { return new SimpleSlide(this); }
    }
}
