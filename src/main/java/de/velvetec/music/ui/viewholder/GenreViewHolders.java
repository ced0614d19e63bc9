/*
 * Binds Genre items into a row showing the name, song count, artwork and a shuffle button, built
 * on ClickableViewHolder. The shuffle button gets the holder as its click listener too, so a tap
 * on the row or the button calls the same listener, which tells them apart by the view argument.
 * bind turns a missing song count into zero, formats it with a plural resource, and disables
 * shuffle for genres without songs.
 */
package de.velvetec.music.ui.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.velvetec.music.R;
import de.velvetec.music.media.Genre;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

/**
 * Abstract only to group the nested holder; it has no members itself.
 */
public abstract class GenreViewHolders {
    public static final class GenreNormalViewHolder extends ClickableViewHolder<GenreNormalViewHolder, Genre> {
        /**
         * The index order of name, song count, artwork and shuffle must match the getters.
         */
        static final KProperty[] viewProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(GenreNormalViewHolder.class), "name", "getName()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(GenreNormalViewHolder.class), "numberOfSongs", "getNumberOfSongs()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(GenreNormalViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(GenreNormalViewHolder.class), "shuffle", "getShuffle()Landroid/widget/Button;"))};
        private final ReadOnlyProperty nameView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_name);
        private final ReadOnlyProperty numberOfSongsView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_count);
        private final ReadOnlyProperty artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);
        private final ReadOnlyProperty shuffleView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_shuffle);

        public GenreNormalViewHolder(ViewGroup parent,
                                     Function3<? super GenreNormalViewHolder, ? super View, ? super Genre, Unit> onClickListener,
                                     Function3<? super GenreNormalViewHolder, ? super View, ? super Genre, Boolean>
                                             longClickListener) {
            super(R.layout.item_genre_normal, parent, onClickListener, longClickListener);
            // The holder is already the row's listener through ClickableViewHolder; registering it
            // on the button as well sends button taps to onClick with the Button as the view.
            getShuffle().setOnClickListener(this);
        }

        // Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
        public GenreNormalViewHolder(ViewGroup parent, Function3 onClickListener, Function3 longClickListener,
                                     int defaultsMask, DefaultConstructorMarker marker) {
            this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : longClickListener);
        }

        public final TextView getName() {
            return (TextView) nameView.getValue(this, viewProperties[0]);
        }

        public final TextView getNumberOfSongs() {
            return (TextView) numberOfSongsView.getValue(this, viewProperties[1]);
        }

        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, viewProperties[2]);
        }

        public final Button getShuffle() {
            return (Button) shuffleView.getValue(this, viewProperties[3]);
        }

        /**
         * Clears the texts and cancels the pending artwork load, but leaves the shuffle button's
         * enabled state as bind last set it.
         */
        public void clearContent() {
            getName().setText(null);
            getNumberOfSongs().setText(null);
            Glide.clear(getArtwork());

            getArtwork().setImageDrawable(null);
        }

        @Override
        public void bind(Genre item, int position) {
            super.bind(item, position);
            getName().setText(item.getName());

            Integer count = item.getSongCount();
            // A null count is shown and handled as zero songs.
            int songCount = count == null ? 0 : count;

            // The count is both the quantity that picks the plural form and the value formatted
            // into it; under English rules, 1 selects the resource's singular entry, while 0 or 5
            // select the plural one.
            getNumberOfSongs().setText(getNumberOfSongs().getResources()
                    .getQuantityString(R.plurals.number_of_songs, songCount, songCount));
            item.showArtwork(getArtwork());
            // A disabled button receives no clicks, so for a genre with a count of 0, a tap on
            // shuffle never reaches the listener.
            getShuffle().setEnabled(songCount > 0);
        }
    }
}
