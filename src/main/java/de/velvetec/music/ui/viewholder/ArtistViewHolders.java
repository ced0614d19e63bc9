/*
 * Binds Artist items into three RecyclerView rows. The normal and big search rows are built on
 * BaseMediaViewHolder, and the small search row is built directly on ClickableViewHolder. All
 * three show the artist name and artwork through kotterknife delegates, read with KProperty
 * descriptors from a static array. Only the two media holders override clearContent,
 * getTouchTarget and the colour hooks, so the small search row has no colour set and no clearing
 * of its own, and its clicks go straight through ClickableViewHolder.
 */
package de.velvetec.music.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import color.palette.core.ColorGenerator;
import color.palette.core.ColorPackage;

import de.velvetec.music.R;
import de.velvetec.music.media.Artist;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

/**
 * Abstract only to group the nested holders; it declares no members itself.
 */
public abstract class ArtistViewHolders {
    public static final class ArtistNormalViewHolder extends BaseMediaViewHolder<ArtistNormalViewHolder, Artist> {
        /**
         * Index 0 serves getName and index 1 serves getArtwork; the order must stay in step with
         * those getters.
         */
        static final KProperty[] viewProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ArtistNormalViewHolder.class), "name", "getName()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ArtistNormalViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
        /**
         * The delegates resolve item_name and item_artwork in the inflated item_artist_normal
         * layout.
         */
        private final ReadOnlyProperty nameView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_name);
        private final ReadOnlyProperty artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);

        public ArtistNormalViewHolder(ViewGroup parent,
                                      Function3<? super ArtistNormalViewHolder, ? super View, ? super Artist, Unit> onClickListener,
                                      Function3<? super ArtistNormalViewHolder, ? super View, ? super Artist, Boolean>
                                              longClickListener) {
            // Inflates item_artist_normal; both listeners go to the base class unchanged.
            super(R.layout.item_artist_normal, parent, onClickListener, longClickListener);
        }

        // Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
        public ArtistNormalViewHolder(ViewGroup parent, Function3 onClickListener, Function3 longClickListener,
                                      int defaultsMask, DefaultConstructorMarker marker) {
            this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : longClickListener);
        }

        public final TextView getName() {
            return (TextView) nameView.getValue(this, viewProperties[0]);
        }

        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, viewProperties[1]);
        }

        @Override
        public View getTouchTarget() {
            // The album rows report their tintable frame as the touch target, but artist rows
            // report the name TextView.
            return getName();
        }

        @Override
        public void clearContent() {
            getName().setText(null);
            // Cancelling the Glide request before nulling the drawable keeps a late image load
            // from refilling the cleared view.
            Glide.clear(getArtwork());

            getArtwork().setImageDrawable(null);
        }

        @Override
        protected ColorGenerator createColors(Artist item) {
            // The colour set is built from the artist's loadArtwork result with the item view's
            // context, independent of what the artwork view shows at that moment.
            ColorGenerator.Builder factory = ColorGenerator.instance;
            Context context = itemView.getContext();
            return factory.build(item.loadArtwork(context));
        }

        @Override
        protected void applyColors(ColorPackage colors) {
            // Artist rows have a single text line, so only the primary text colour is used.
            getName().setTextColor(colors.getTextPrimary());
        }

        @Override
        public void bind(Artist item, int position) {
            // super.bind runs first. The name then comes from getArtistName, and the image is left
            // to Artist.showArtwork with this holder's artwork view.
            super.bind(item, position);
            getName().setText(item.getArtistName());
            item.showArtwork(getArtwork());
        }
    }

    /**
     * Same members and behaviour as ArtistNormalViewHolder; only the inflated layout,
     * item_artist_big_search, differs.
     */
    public static final class ArtistBigSearchViewHolder extends BaseMediaViewHolder<ArtistBigSearchViewHolder, Artist> {
        /**
         * Descriptors for this class, in the same name-then-artwork order that the getters index.
         */
        static final KProperty[] viewProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ArtistBigSearchViewHolder.class), "name", "getName()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ArtistBigSearchViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
        private final ReadOnlyProperty nameView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_name);
        private final ReadOnlyProperty artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);

        public ArtistBigSearchViewHolder(ViewGroup parent,
                                         Function3<? super ArtistBigSearchViewHolder, ? super View, ? super Artist, Unit> onClickListener,
                                         Function3<? super ArtistBigSearchViewHolder, ? super View, ? super Artist, Boolean>
                                                 longClickListener) {
            // item_artist_big_search has to provide item_name and item_artwork for the delegates
            // above.
            super(R.layout.item_artist_big_search, parent, onClickListener, longClickListener);
        }

        // Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
        public ArtistBigSearchViewHolder(ViewGroup parent, Function3 onClickListener, Function3 longClickListener,
                                         int defaultsMask, DefaultConstructorMarker marker) {
            this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : longClickListener);
        }

        public final TextView getName() {
            return (TextView) nameView.getValue(this, viewProperties[0]);
        }

        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, viewProperties[1]);
        }

        @Override
        public View getTouchTarget() {
            // The name TextView is the touch target, as in the normal artist row.
            return getName();
        }

        @Override
        public void clearContent() {
            getName().setText(null);
            // The pending Glide load is cancelled first, so it cannot put the previous artwork
            // back after the drawable is nulled.
            Glide.clear(getArtwork());

            getArtwork().setImageDrawable(null);
        }

        @Override
        protected ColorGenerator createColors(Artist item) {
            // Same colour source as the normal row: loadArtwork called with the item view's
            // context.
            ColorGenerator.Builder factory = ColorGenerator.instance;
            Context context = itemView.getContext();
            return factory.build(item.loadArtwork(context));
        }

        @Override
        protected void applyColors(ColorPackage colors) {
            getName().setTextColor(colors.getTextPrimary());
        }

        @Override
        public void bind(Artist item, int position) {
            super.bind(item, position);
            getName().setText(item.getArtistName());
            item.showArtwork(getArtwork());
        }
    }

    /**
     * Extends ClickableViewHolder directly, unlike the other two artist holders, so it has no
     * touch target, colour hooks or clearContent; it only stores the artist and fills the name and
     * artwork.
     */
    public static final class ArtistSmallSearchViewHolder extends ClickableViewHolder<ArtistSmallSearchViewHolder, Artist> {
        /**
         * Same name-then-artwork order as the other artist holders, bound to this class.
         */
        static final KProperty[] viewProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ArtistSmallSearchViewHolder.class), "name", "getName()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ArtistSmallSearchViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
        private final ReadOnlyProperty nameView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_name);
        private final ReadOnlyProperty artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);

        public ArtistSmallSearchViewHolder(ViewGroup parent,
                                           Function3<? super ArtistSmallSearchViewHolder, ? super View, ? super Artist, Unit> onClickListener,
                                           Function3<? super ArtistSmallSearchViewHolder, ? super View, ? super Artist, Boolean>
                                                   longClickListener) {
            // ClickableViewHolder inflates item_artist_small_search without attaching it, and
            // registers itself as the row's click and long-click listener.
            super(R.layout.item_artist_small_search, parent, onClickListener, longClickListener);
        }

        // Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
        public ArtistSmallSearchViewHolder(ViewGroup parent, Function3 onClickListener, Function3 longClickListener,
                                           int defaultsMask, DefaultConstructorMarker marker) {
            this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : longClickListener);
        }

        public final TextView getName() {
            return (TextView) nameView.getValue(this, viewProperties[0]);
        }

        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, viewProperties[1]);
        }

        @Override
        public void bind(Artist item, int position) {
            // super.bind stores the artist that onClick and onLongClick hand to the listeners;
            // without it the item stays null and a tap throws a NullPointerException.
            super.bind(item, position);
            getName().setText(item.getArtistName());
            item.showArtwork(getArtwork());
        }
    }
}
