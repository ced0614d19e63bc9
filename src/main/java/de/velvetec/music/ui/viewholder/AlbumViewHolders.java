/*
 * Binds Album items into two RecyclerView rows, a normal one and a big search one, whose code is
 * the same apart from the layout each inflates. Each holder reaches its views through kotterknife
 * delegates, read by getters that pass the matching KProperty from a static array. bind fills the
 * texts and artwork from the album, and clearContent empties the same views and stops the image
 * load. The createColors override builds a colour set from the result of loadArtwork, and
 * applyColors colours the two text lines with a ColorPackage.
 */
package de.velvetec.music.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import color.palette.core.ColorGenerator;
import color.palette.core.ColorPackage;

import de.velvetec.music.R;
import de.velvetec.music.media.Album;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

/**
 * Only a container for the nested holder classes; it has no members of its own.
 */
public final class AlbumViewHolders {
    public static final class AlbumNormalViewHolder extends BaseMediaViewHolder<AlbumNormalViewHolder, Album> {
        /**
         * Property descriptors handed to the delegates' getValue; the index each getter uses must
         * match the order here: title, artist, artwork, tintable.
         */
        static final KProperty[] viewProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumNormalViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumNormalViewHolder.class), "artist", "getArtist()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumNormalViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumNormalViewHolder.class), "tintable", "getTintable()Landroid/widget/FrameLayout;"))};
        /**
         * Each delegate is tied to one view id of the inflated row, so an id changed in
         * item_album_normal must be changed here too.
         */
        private final ReadOnlyProperty titleView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_title);
        private final ReadOnlyProperty artistView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artist);
        private final ReadOnlyProperty artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);
        private final ReadOnlyProperty tintableView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_tintable);

        public AlbumNormalViewHolder(ViewGroup parent,
                                     Function3<? super AlbumNormalViewHolder, ? super View, ? super Album, Unit> onClickListener,
                                     Function3<? super AlbumNormalViewHolder, ? super View, ? super Album, Boolean>
                                             longClickListener) {
            // The layout id is the only thing that sets this holder apart from
            // AlbumBigSearchViewHolder; both listeners are passed on unchanged.
            super(R.layout.item_album_normal, parent, onClickListener, longClickListener);
        }

        // Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
        public AlbumNormalViewHolder(ViewGroup parent, Function3 onClickListener, Function3 longClickListener,
                                     int defaultsMask, DefaultConstructorMarker marker) {
            this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : longClickListener);
        }

        public final TextView getTitle() {
            return (TextView) titleView.getValue(this, viewProperties[0]);
        }

        public final TextView getArtist() {
            return (TextView) artistView.getValue(this, viewProperties[1]);
        }

        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, viewProperties[2]);
        }

        public FrameLayout getTintable() {
            return (FrameLayout) tintableView.getValue(this, viewProperties[3]);
        }

        /**
         * The tintable frame, not the title or the whole row, is reported as the touch target.
         */
        @Override
        public View getTouchTarget() {
            return getTintable();
        }

        /**
         * Empties every view that bind fills, so that after it runs the row shows nothing of the
         * album last bound.
         */
        @Override
        public void clearContent() {
            getTitle().setText(null);
            getArtist().setText(null);
            // Glide's pending load for this view is cleared before the drawable is nulled, so it
            // cannot put the old image back.
            Glide.clear(getArtwork());
            getArtwork().setImageDrawable(null);
        }

        @Override
        protected ColorGenerator createColors(Album item) {
            // The colour set comes from the album's loadArtwork result with the item view's
            // context, so it depends on the album and not on what the artwork view currently
            // shows.
            ColorGenerator.Builder factory = ColorGenerator.instance;
            Context context = itemView.getContext();
            return factory.build(item.loadArtwork(context));
        }

        @Override
        protected void applyColors(ColorPackage colors) {
            // Title and artist take the primary and the secondary text colour of the same set,
            // keeping the two lines apart.
            getTitle().setTextColor(colors.getTextPrimary());
            getArtist().setTextColor(colors.getTextSecondary());
        }

        /**
         * super.bind runs first with the same arguments. The texts come straight from the album's
         * name fields, and the image is left to Album.showArtwork, which receives the same
         * ImageView that clearContent cancels loads on.
         */
        @Override
        public void bind(Album item, int position) {
            super.bind(item, position);
            getTitle().setText(item.getAlbumName());
            getArtist().setText(item.getArtistName());
            item.showArtwork(getArtwork());
        }
    }

    /**
     * Mirrors AlbumNormalViewHolder member for member but inflates item_album_big_search; a change
     * to one holder's binding, colours or clearing is not picked up by the other.
     */
    public static final class AlbumBigSearchViewHolder extends BaseMediaViewHolder<AlbumBigSearchViewHolder, Album> {
        /**
         * Same order as in the normal holder, but bound to this class, so the descriptors name the
         * getters of AlbumBigSearchViewHolder.
         */
        static final KProperty[] viewProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumBigSearchViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumBigSearchViewHolder.class), "artist", "getArtist()Landroid/widget/TextView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumBigSearchViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;")),
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AlbumBigSearchViewHolder.class), "tintable", "getTintable()Landroid/widget/FrameLayout;"))};
        /**
         * Uses the same four ids as the normal row, so item_album_big_search must define
         * item_title, item_artist, item_artwork and item_tintable.
         */
        private final ReadOnlyProperty titleView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_title);
        private final ReadOnlyProperty artistView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artist);
        private final ReadOnlyProperty artworkView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_artwork);
        private final ReadOnlyProperty tintableView = kotterknife.ButterKnifeKt.bindView(this, R.id.item_tintable);

        public AlbumBigSearchViewHolder(ViewGroup parent,
                                        Function3<? super AlbumBigSearchViewHolder, ? super View, ? super Album, Unit> onClickListener,
                                        Function3<? super AlbumBigSearchViewHolder, ? super View, ? super Album, Boolean>
                                                longClickListener) {
            super(R.layout.item_album_big_search, parent, onClickListener, longClickListener);
        }

        // Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
        public AlbumBigSearchViewHolder(ViewGroup parent, Function3 onClickListener, Function3 longClickListener,
                                        int defaultsMask, DefaultConstructorMarker marker) {
            this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : longClickListener);
        }

        public final TextView getTitle() {
            return (TextView) titleView.getValue(this, viewProperties[0]);
        }

        public final TextView getArtist() {
            return (TextView) artistView.getValue(this, viewProperties[1]);
        }

        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, viewProperties[2]);
        }

        public FrameLayout getTintable() {
            return (FrameLayout) tintableView.getValue(this, viewProperties[3]);
        }

        @Override
        public View getTouchTarget() {
            return getTintable();
        }

        @Override
        public void clearContent() {
            // Clears the same three views that bind fills; the tintable frame is left as it is.
            getTitle().setText(null);
            getArtist().setText(null);
            // The pending Glide load is cancelled before the drawable is nulled, as in the normal
            // holder, so a late result cannot refill the cleared view.
            Glide.clear(getArtwork());
            getArtwork().setImageDrawable(null);
        }

        @Override
        protected ColorGenerator createColors(Album item) {
            // As in the normal holder, the colours derive from loadArtwork called with the item
            // view's context.
            ColorGenerator.Builder factory = ColorGenerator.instance;
            Context context = itemView.getContext();
            return factory.build(item.loadArtwork(context));
        }

        @Override
        protected void applyColors(ColorPackage colors) {
            // The primary and secondary text colours again keep the title and artist lines apart.
            getTitle().setTextColor(colors.getTextPrimary());
            getArtist().setTextColor(colors.getTextSecondary());
        }

        @Override
        public void bind(Album item, int position) {
            // Same order as the normal holder: super.bind first, then title, artist and artwork
            // from the album.
            super.bind(item, position);
            getTitle().setText(item.getAlbumName());
            getArtist().setText(item.getArtistName());
            item.showArtwork(getArtwork());
        }
    }
}
