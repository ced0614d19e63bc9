/*
 * Extends the bounds change with a horizontal slide of the favourites detail close button, and
 * plays both together in one AnimatorSet. The button is looked for inside the start view and then
 * inside the end view. Its current translationX decides the direction: a button at rest slides out
 * to the left, and a shifted one slides back to zero.
 */
package de.velvetec.music.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.transition.ChangeBounds;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.velvetec.music.R;
import de.velvetec.music.util.DimensionUtilsKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Changes bounds and slides the close button in or out.
 */
public final class FavoritesDetailTransition extends ChangeBounds {
    public FavoritesDetailTransition() {
    }

    public FavoritesDetailTransition(Context context,
                                     AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                                   TransitionValues endValues) {
        Animator animator = super.createAnimator(sceneRoot, startValues, endValues);
        View view = startValues == null ? null : startValues.view;
        ImageView closeButton = view == null ? null :
                view.findViewById(R.id.activity_favorites_detail_close);
        // The start view can lack the button, so the end view is searched as well; if neither
        // holds it, a NullPointerException is thrown.
        if (closeButton == null) {
            view = endValues == null ? null : endValues.view;
            closeButton = view == null ? null :
                    view.findViewById(R.id.activity_favorites_detail_close);

            if (closeButton == null) {
                Intrinsics.throwNpe();
            }
        }

        float closeButtonOffset = DimensionUtilsKt.dpToPx(closeButton, -56);
        AnimatorSet animatorSet = new AnimatorSet();
        // Example: if the offset comes out as -112 px, a button at 0 animates to -112 and one at
        // -112 animates back to 0; any other non-zero position also returns to 0.
        float targetTranslationX = closeButton.getTranslationX() != 0 ? 0 : closeButtonOffset;
        // ChangeBounds gives no animator for a view that only appears or disappears; the slide
        // then plays alone.
        animatorSet.playTogether(CollectionsKt.listOfNotNull(animator, ObjectAnimator.ofFloat(closeButton, "translationX",
                closeButton.getTranslationX(), targetTranslationX)));
        return animatorSet;
    }
}
