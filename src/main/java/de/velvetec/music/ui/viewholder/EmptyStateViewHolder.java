/*
 * Shows a fixed image and an optional message in a list row, set once in the constructor from
 * resource ids. There is no bind, so a holder keeps the same content for its whole lifetime.
 */
package de.velvetec.music.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velvetec.music.R;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

/**
 * An empty state view holder that shows an image and optionally a message.
 */
public final class EmptyStateViewHolder extends RecyclerView.ViewHolder {
    /**
     * Index 0 serves getMessage and index 1 serves getArtwork.
     */
    static final KProperty[] viewProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EmptyStateViewHolder.class), "message", "getMessage()Landroid/widget/TextView;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EmptyStateViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
    private final int imageRes;
    /**
     * Nullable string resource id; null leaves the message view with whatever text the layout
     * gives it.
     */
    private final Integer messageRes;
    private final ReadOnlyProperty messageView;
    private final ReadOnlyProperty artworkView;

    public EmptyStateViewHolder(ViewGroup parent,
                                int imageRes,
                                Integer messageRes) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_state,
                parent, false));

        this.imageRes = imageRes;
        this.messageRes = messageRes;

        // The delegates must be assigned before getArtwork and getMessage are called below,
        // because those getters read these fields. The message view is bound to item_title.
        this.messageView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_title);
        this.artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);

        getArtwork().setImageResource(this.imageRes);

        if (this.messageRes != null) {
            // intValue selects setText(int), which looks up the string resource by id.
            getMessage().setText(this.messageRes.intValue());
        }
    }

    public final TextView getMessage() {
        return (TextView) messageView.getValue(this, viewProperties[0]);
    }

    public final ImageView getArtwork() {
        return (ImageView) artworkView.getValue(this, viewProperties[1]);
    }
}
