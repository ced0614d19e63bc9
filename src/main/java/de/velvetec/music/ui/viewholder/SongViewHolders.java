/*
 * Five list item holders that render a song or media entity, each passing its own layout id and
 * click listeners to a base class and reading its child views through id-bound delegates. Each
 * getter hands its delegate a property descriptor taken by a fixed index from the class's static
 * array, so the array order and the getter indices must stay in step. In every holder, bind first
 * passes the item and position to the base class and then fills in text and artwork. The indexed
 * and draggable rows show offset plus position as the row number. The favorite and tile holders
 * also build colors from the song's artwork, apply them to their title and artist text, and can
 * clear their content.
 */
package de.velvetec.music.ui.viewholder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import color.palette.core.ColorGenerator;
import color.palette.core.ColorPackage;

import de.velvetec.music.R;
import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.media.Song;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;
import kotterknife.ButterKnifeKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only the nested holder classes. Being abstract with no members of its own, it is never
 * instantiated.
 */
public abstract class SongViewHolders {

    /**
     * Row for a media entity with title, artist, a running index, a menu icon, and a handle view
     * whose touch events go to a caller-supplied callback instead of the base click handling.
     */
    public static final class SongDraggableViewHolder extends ClickableViewHolder<SongDraggableViewHolder, MediaEntity> {

        /**
         * offset is added to every adapter position when the index is shown. The long-click
         * listener may be null and is passed through unchanged.
         */
        public SongDraggableViewHolder(@NotNull final ViewGroup parent,
                @NotNull final Function3<? super SongDraggableViewHolder, ? super View, ? super MediaEntity, Unit> onClickListener,
                @Nullable final Function3<? super SongDraggableViewHolder, ? super View, ? super MediaEntity, Boolean> onLongClickListener,
                @NotNull final Function2<? super MotionEvent, ? super SongDraggableViewHolder, Boolean> onHandleTouchListener,
                final int offset) {

            // Java runs this class's field initializers, including every view delegate below, only
            // after this super call returns, so no getter may be used before this line.
            super(R.layout.item_song_draggable, parent, onClickListener, onLongClickListener);

            // The cast only narrows the wildcard generic type. Generics are erased, so nothing is
            // checked at runtime. The anonymous listener below reads this field on every touch.
            this.touchHandler = (Function2<MotionEvent, SongDraggableViewHolder, Boolean>) onHandleTouchListener;
            this.offset = offset;

            // Menu taps go through this holder's own click handling, the same path as the row
            // itself. getMenu() is usable here because the delegates were initialized once super
            // returned.
            this.getMenu().setOnClickListener(this);
            // Each touch on the handle is passed, together with this holder, to touchHandler, and
            // its Boolean result becomes the consumed flag. Returning false on a down event can
            // stop later events of that gesture from reaching the handle.
            this.getHandle().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(final View view, final MotionEvent event) {
                    return touchHandler.invoke(event, SongDraggableViewHolder.this);
                }
            });
        }

        /**
         * Callback given the raw MotionEvent and this holder. Its return value decides whether the
         * handle consumes the event.
         */
        private final Function2<MotionEvent, SongDraggableViewHolder, Boolean> touchHandler;

        /**
         * Added to the adapter position to form the displayed index. For example, offset 1 turns
         * position 0 into "1".
         */
        private final int offset;

        /**
         * Delegate that looks up R.id.item_title in this holder's view when read. getTitle pairs
         * it with descriptor 0.
         */
        private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);

        private final ReadOnlyProperty artistView = ButterKnifeKt.bindView(this, R.id.item_artist);

        private final ReadOnlyProperty indexView = ButterKnifeKt.bindView(this, R.id.item_index);

        private final ReadOnlyProperty menuView = ButterKnifeKt.bindView(this, R.id.item_menu);

        /**
         * Handle delegate, read with descriptor 4, which is the last entry of the static array.
         */
        private final ReadOnlyProperty handleView = ButterKnifeKt.bindView(this, R.id.item_handle);

        // Property descriptors passed to the lazily bound view delegates
        static final KProperty[] properties;

        @NotNull
        public final TextView getTitle() {
            // Index 0 must stay the "title" entry of the static array. If the view with this id is
            // not a TextView, the cast throws ClassCastException.
            return (TextView) titleView.getValue(this, properties[0]);
        }

        @NotNull
        public final TextView getArtist() {
            return (TextView) artistView.getValue(this, properties[1]);
        }

        @NotNull
        public final TextView getIndex() {
            return (TextView) indexView.getValue(this, properties[2]);
        }

        @NotNull
        public final ImageView getMenu() {
            return (ImageView) menuView.getValue(this, properties[3]);
        }

        @NotNull
        public final ImageView getHandle() {
            // Index 4 matches the "handle" entry, the fifth one built in the static block.
            return (ImageView) handleView.getValue(this, properties[4]);
        }

        /**
         * The base class sees the item first. Then title and artist come from the entity, and the
         * index text is offset plus position.
         */
        @Override
        public void bind(@NotNull MediaEntity item, int position) {
            super.bind(item, position);
            this.getTitle().setText(item.getTitle());
            this.getArtist().setText(item.getArtist());
            // Shown as a plain decimal string. For example, offset 1 and position 4 give "5".
            this.getIndex().setText(String.valueOf(offset + position));
        }

        static {
            // Built once, when the class initializes and before any getter can run. The entry
            // order title, artist, index, menu, handle is what the getter indices 0 to 4 rely on.
            // Each entry names the property and its getter signature.
            properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongDraggableViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongDraggableViewHolder.class), "artist", "getArtist()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongDraggableViewHolder.class), "index", "getIndex()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongDraggableViewHolder.class), "menu", "getMenu()Landroid/widget/ImageView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongDraggableViewHolder.class), "handle", "getHandle()Landroid/widget/ImageView;"))};
        }
    }

    /**
     * Song item with title, artist and artwork. Its text colors are derived from the song's
     * artwork through the base class's color hooks.
     */
    public static final class SongFavoriteViewHolder extends BaseMediaViewHolder<SongFavoriteViewHolder, Song> {

        public SongFavoriteViewHolder(@NotNull final ViewGroup parent,
                @NotNull final Function3<? super SongFavoriteViewHolder, ? super View, ? super Song, Unit> onClickListener,
                @Nullable final Function3<? super SongFavoriteViewHolder, ? super View, ? super Song, Boolean> onLongClickListener) {

            // Nothing is wired here beyond what the base constructor does with the two listeners.
            super(R.layout.item_song_favorite, parent, onClickListener, onLongClickListener);
        }

        private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);

        private final ReadOnlyProperty artistView = ButterKnifeKt.bindView(this, R.id.item_artist);

        /**
         * Artwork delegate, read with descriptor 2.
         */
        private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

        // Property descriptors passed to the lazily bound view delegates
        static final KProperty[] properties;

        @NotNull
        public final TextView getTitle() {
            return (TextView) titleView.getValue(this, properties[0]);
        }

        @NotNull
        public final TextView getArtist() {
            return (TextView) artistView.getValue(this, properties[1]);
        }

        @NotNull
        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, properties[2]);
        }

        /**
         * Reports the whole item view as the touch target, whereas the tile holder reports only
         * its tintable frame.
         */
        @NotNull
        @Override
        public View getTouchTarget() {
            return itemView;
        }

        /**
         * Empties both texts and the artwork so a reused holder shows nothing from the previous
         * song.
         */
        @Override
        public void clearContent() {
            this.getTitle().setText(null);
            this.getArtist().setText(null);
            // The Glide request for this view is cleared before the drawable is nulled, so a
            // pending load cannot later put the old song's artwork into the reused view.
            Glide.clear(this.getArtwork());
            this.getArtwork().setImageDrawable(null);
        }

        /**
         * Takes the builder from ColorGenerator.instance and builds a generator from the artwork
         * that the song loads with the item view's context.
         */
        @NotNull
        @Override
        protected ColorGenerator createColors(@NotNull Song item) {
            ColorGenerator.Builder factory = ColorGenerator.instance;
            Context context = this.itemView.getContext();
            return factory.build(item.loadArtwork(context));
        }

        /**
         * Only text colors change: title takes the package's primary text color and artist its
         * secondary one. Artwork and background are left as they are.
         */
        @Override
        protected void applyColors(@NotNull ColorPackage colors) {
            this.getTitle().setTextColor(colors.getTextPrimary());
            this.getArtist().setTextColor(colors.getTextSecondary());
        }

        /**
         * The base class sees the item first. Then the title and artist name are set, and the song
         * is asked to show its artwork in the image view.
         */
        @Override
        public void bind(@NotNull Song item, int position) {
            super.bind(item, position);
            this.getTitle().setText(item.getTitle());
            this.getArtist().setText(item.getArtistName());
            item.showArtwork(this.getArtwork());
        }

        static {
            // Entry order title, artist, artwork matches the getter indices 0, 1 and 2.
            properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongFavoriteViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongFavoriteViewHolder.class), "artist", "getArtist()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongFavoriteViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
        }
    }

    /**
     * Numbered song row with title, index and a third text view. It has no artwork, and no extra
     * click wiring beyond the base class.
     */
    public static final class SongIndexedViewHolder extends ClickableViewHolder<SongIndexedViewHolder, Song> {

        public SongIndexedViewHolder(@NotNull final ViewGroup parent,
                @NotNull final Function3<? super SongIndexedViewHolder, ? super View, ? super Song, Unit> onClickListener,
                @Nullable final Function3<? super SongIndexedViewHolder, ? super View, ? super Song, Boolean> onLongClickListener,
                final int offset) {

            // Only the layout id and listeners go to the base class. The view delegates become
            // usable after this call returns.
            super(R.layout.item_song_indexed, parent, onClickListener, onLongClickListener);

            this.offset = offset;
        }

        /**
         * Added to the adapter position for the index text, as in the draggable row.
         */
        private final int offset;

        private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);

        private final ReadOnlyProperty indexView = ButterKnifeKt.bindView(this, R.id.item_index);

        private final ReadOnlyProperty durationView = ButterKnifeKt.bindView(this, R.id.item_duration);

        // Property descriptors passed to the lazily bound view delegates
        static final KProperty[] properties;

        @NotNull
        public final TextView getTitle() {
            return (TextView) titleView.getValue(this, properties[0]);
        }

        @NotNull
        public final TextView getIndex() {
            return (TextView) indexView.getValue(this, properties[1]);
        }

        @NotNull
        public final TextView getDuration() {
            return (TextView) durationView.getValue(this, properties[2]);
        }

        /**
         * The base class sees the item first. The index is offset plus position, so offset 0 and
         * position 2 show "2".
         */
        @Override
        public void bind(@NotNull Song item, int position) {
            super.bind(item, position);
            this.getTitle().setText(item.getTitle());
            this.getDuration().setText(item.getDisplayName());
            this.getIndex().setText(String.valueOf(offset + position));
        }

        static {
            // Entry order title, index, duration matches the getter indices 0, 1 and 2.
            properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongIndexedViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongIndexedViewHolder.class), "index", "getIndex()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongIndexedViewHolder.class), "duration", "getDuration()Landroid/widget/TextView;"))};
        }
    }

    /**
     * Full song row with title, artist, duration, artwork and a menu icon that shares the holder's
     * click handling.
     */
    public static final class SongNormalViewHolder extends ClickableViewHolder<SongNormalViewHolder, Song> {

        public SongNormalViewHolder(@NotNull final ViewGroup parent,
                @NotNull final Function3<? super SongNormalViewHolder, ? super View, ? super Song, Unit> onClickListener,
                @Nullable final Function3<? super SongNormalViewHolder, ? super View, ? super Song, Boolean> onLongClickListener) {

            super(R.layout.item_song_normal, parent, onClickListener, onLongClickListener);

            // Menu taps are routed to this holder's own click handling. The delegate can be read
            // here because field initializers ran after super.
            this.getMenu().setOnClickListener(this);
        }

        private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);

        private final ReadOnlyProperty artistView = ButterKnifeKt.bindView(this, R.id.item_artist);

        private final ReadOnlyProperty durationView = ButterKnifeKt.bindView(this, R.id.item_duration);

        /**
         * Artwork delegate, read with descriptor 3.
         */
        private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

        private final ReadOnlyProperty menuView = ButterKnifeKt.bindView(this, R.id.item_menu);

        // Property descriptors passed to the lazily bound view delegates
        static final KProperty[] properties;

        @NotNull
        public final TextView getTitle() {
            return (TextView) titleView.getValue(this, properties[0]);
        }

        @NotNull
        public final TextView getArtist() {
            return (TextView) artistView.getValue(this, properties[1]);
        }

        @NotNull
        public final TextView getDuration() {
            return (TextView) durationView.getValue(this, properties[2]);
        }

        @NotNull
        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, properties[3]);
        }

        @NotNull
        public final ImageView getMenu() {
            return (ImageView) menuView.getValue(this, properties[4]);
        }

        /**
         * Resets title, artist and duration text and releases the artwork. As in clearContent of
         * the other holders, the Glide request is cleared before the drawable is nulled, so no
         * late load lands in a reused view.
         */
        public void unbind() {
            this.getTitle().setText(null);
            this.getArtist().setText(null);
            this.getDuration().setText(null);
            Glide.clear(this.getArtwork());
            this.getArtwork().setImageDrawable(null);
        }

        /**
         * The base class sees the item first. Then the three texts are filled, and the song shows
         * its artwork in the image view.
         */
        @Override
        public void bind(@NotNull Song item, int position) {
            super.bind(item, position);
            this.getTitle().setText(item.getTitle());
            this.getArtist().setText(item.getArtistName());
            this.getDuration().setText(item.getDisplayName());
            item.showArtwork(this.getArtwork());
        }

        static {
            // Entry order title, artist, duration, artwork, menu matches the getter indices 0 to
            // 4.
            properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongNormalViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongNormalViewHolder.class), "artist", "getArtist()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongNormalViewHolder.class), "duration", "getDuration()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongNormalViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongNormalViewHolder.class), "menu", "getMenu()Landroid/widget/ImageView;"))};
        }
    }

    /**
     * Tile item with the same title, artist, artwork and color handling as the favorite holder.
     * Its touch target is a FrameLayout wrapper rather than the whole item.
     */
    public static final class SongTileViewHolder extends BaseMediaViewHolder<SongTileViewHolder, Song> {

        public SongTileViewHolder(@NotNull final ViewGroup parent,
                @NotNull final Function3<? super SongTileViewHolder, ? super View, ? super Song, Unit> onClickListener,
                @Nullable final Function3<? super SongTileViewHolder, ? super View, ? super Song, Boolean> onLongClickListener) {

            super(R.layout.item_song_tile, parent, onClickListener, onLongClickListener);
        }

        /**
         * The tintable frame takes descriptor 0, so every other getter in this holder is shifted
         * by one compared with the favorite holder.
         */
        private final ReadOnlyProperty tintableView = ButterKnifeKt.bindView(this, R.id.item_tintable);

        private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);

        private final ReadOnlyProperty artistView = ButterKnifeKt.bindView(this, R.id.item_artist);

        private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

        // Property descriptors passed to the lazily bound view delegates
        static final KProperty[] properties;

        @NotNull
        public FrameLayout getTintable() {
            // Index 0 here, so title is 1, artist 2 and artwork 3, unlike the numbering in the
            // favorite holder.
            return (FrameLayout) tintableView.getValue(this, properties[0]);
        }

        @NotNull
        public final TextView getTitle() {
            return (TextView) titleView.getValue(this, properties[1]);
        }

        @NotNull
        public final TextView getArtist() {
            return (TextView) artistView.getValue(this, properties[2]);
        }

        @NotNull
        public final ImageView getArtwork() {
            return (ImageView) artworkView.getValue(this, properties[3]);
        }

        /**
         * Reports the tintable frame, not the whole itemView, as the touch target.
         */
        @NotNull
        @Override
        public View getTouchTarget() {
            return this.getTintable();
        }

        /**
         * Same clearing order as the favorite holder: texts first, then the Glide request, then
         * the drawable.
         */
        @Override
        public void clearContent() {
            this.getTitle().setText(null);
            this.getArtist().setText(null);
            Glide.clear(this.getArtwork());
            this.getArtwork().setImageDrawable(null);
        }

        /**
         * Builds the generator from the artwork the song loads with the item view's context,
         * through the shared ColorGenerator.instance builder.
         */
        @NotNull
        @Override
        protected ColorGenerator createColors(@NotNull Song item) {
            ColorGenerator.Builder factory = ColorGenerator.instance;
            Context context = this.itemView.getContext();
            return factory.build(item.loadArtwork(context));
        }

        /**
         * Title takes the primary text color and artist the secondary one. The tintable frame is
         * not recolored here.
         */
        @Override
        protected void applyColors(@NotNull ColorPackage colors) {
            this.getTitle().setTextColor(colors.getTextPrimary());
            this.getArtist().setTextColor(colors.getTextSecondary());
        }

        /**
         * The base class sees the item first. Then title and artist name are set, and the song
         * shows its artwork in the image view.
         */
        @Override
        public void bind(@NotNull Song item, int position) {
            super.bind(item, position);
            this.getTitle().setText(item.getTitle());
            this.getArtist().setText(item.getArtistName());
            item.showArtwork(this.getArtwork());
        }

        static {
            // Entry order tintable, title, artist, artwork is what the shifted getter indices 0 to
            // 3 rely on.
            properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongTileViewHolder.class), "tintable", "getTintable()Landroid/widget/FrameLayout;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongTileViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongTileViewHolder.class), "artist", "getArtist()Landroid/widget/TextView;")),(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SongTileViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
        }
    }
}
