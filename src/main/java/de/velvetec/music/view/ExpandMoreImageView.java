/*
 * Clickable arrow image that keeps an expanded flag and animates between two arrow states. Each
 * constructor loads both animated drawables and shows the expand icon. toggleExpanded swaps in the
 * icon for the current state, starts its animation and then flips the flag, so isExpanded reports
 * the new state afterwards.
 */
package de.velvetec.music.view;

import android.content.Context;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.velvetec.music.R;

public final class ExpandMoreImageView extends ImageView {

    private boolean expanded;
    private AnimatedVectorDrawableCompat expandIcon;
    private AnimatedVectorDrawableCompat collapseIcon;

    public ExpandMoreImageView(Context context) {
        super(context);
        initIcons();
    }
    public ExpandMoreImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcons();
    }
    public ExpandMoreImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIcons();
    }
    public ExpandMoreImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initIcons();
    }

    /**
     * Shared by all four constructors, so each leaves the view clickable, with the expand arrow
     * showing and expanded false.
     */
    private void initIcons() {
        setClickable(true);
        collapseIcon = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.arrow_anim_collapse);
        expandIcon = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.arrow_anim_expand);
        setImageDrawable(expandIcon);
    }

    private void setExpanded(boolean value) {
        expanded = value;
    }

    public final boolean isExpanded() {
        return expanded;
    }
    public final void toggleExpanded() {
        AnimatedVectorDrawableCompat icon;
        // While expanded the collapse animation plays; otherwise the expand animation plays.
        if (expanded) icon = collapseIcon;
        else icon = expandIcon;

        setImageDrawable(icon);
        // create can return null when the drawable cannot be inflated. In that case the image is
        // cleared and only the flag changes.
        if (icon != null) icon.start();
        expanded = !expanded;
    }
}
