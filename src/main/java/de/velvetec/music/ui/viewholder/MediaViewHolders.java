/*
 * Four RecyclerView item holders for media rows, each inflating its own layout through its base
 * class and finding child views by id through kotterknife delegates. The two big variants reset
 * their icon, load the item's artwork and then pass the holder, item and position to a bind
 * callback supplied by the caller. They never set the title or description text themselves and
 * leave that to the callback. They also build a ColorPackage from the item's artwork and use it to
 * color the text and tint the icon. The small variant only shows artwork under a white icon, and
 * the search variant shows artwork and leaves its text to a callback.
 */
package de.velvetec.music.ui.viewholder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kotterknife.ButterKnifeKt;

import com.bumptech.glide.Glide;

import color.palette.core.ColorGenerator;
import color.palette.core.ColorPackage;

import de.velvetec.music.R;
import de.velvetec.music.model.ArtworkSource;
import de.velvetec.music.model.item.BaseMediaItem;
import de.velvetec.music.util.ImageUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

public abstract class MediaViewHolders {
	public static final class BigMediaViewHolder<T extends BaseMediaItem> extends BaseMediaViewHolder<BigMediaViewHolder<T>, T> {
		/**
		 * Property descriptors passed to each delegate's getValue; the getters index this array,
		 * so the order here (icon, tintable, title, description, artwork) must match the index
		 * each getter passes.
		 */
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigMediaViewHolder.class), "icon", "getIcon()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigMediaViewHolder.class), "tintable", "getTintable()Landroid/widget/FrameLayout;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigMediaViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigMediaViewHolder.class), "description", "getDescription()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigMediaViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
		/**
		 * Called last in bind with this holder, the item and the position, so it can fill the text
		 * views and override anything bind set before it.
		 */
		private final Function3<BigMediaViewHolder<T>, T, Integer, Unit> bindCallback;
		/**
		 * Drawable resource for the icon, kept so bind can restore it after clearContent has
		 * removed the drawable.
		 */
		private final int iconRes;
		/**
		 * Each delegate finds its view by id in the item view when first read; field initializers
		 * run only after the super constructor returns, so the base constructor must not reach
		 * these getters.
		 */
		private final ReadOnlyProperty iconView = ButterKnifeKt.bindView(this, R.id.item_icon);
		private final ReadOnlyProperty tintableView = ButterKnifeKt.bindView(this, R.id.item_tintable);
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty descriptionView = ButterKnifeKt.bindView(this, R.id.item_description);
		private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

		public BigMediaViewHolder(ViewGroup parent, Function3<? super BigMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super BigMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, Function3<? super BigMediaViewHolder<T>, ? super T, ? super Integer, Unit> bindCallback, int iconRes) {
			super(R.layout.item_media_big, parent, onClickListener, onLongClickListener);
			// The unchecked cast only narrows the wildcard types; bind passes this holder, a T and
			// a boxed Integer, all of which the wildcards accept.
			this.bindCallback = (Function3<BigMediaViewHolder<T>, T, Integer, Unit>) bindCallback;
			this.iconRes = iconRes;
			// The icon is set at construction; clearContent removes it and bind sets it again.
			getIcon().setImageResource(this.iconRes);
		}

		public final ImageView getIcon() {
			return (ImageView) iconView.getValue(this, viewProperties[0]);
		}

		public FrameLayout getTintable() {
			return (FrameLayout) tintableView.getValue(this, viewProperties[1]);
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[2]);
		}

		public final TextView getDescription() {
			return (TextView) descriptionView.getValue(this, viewProperties[3]);
		}

		public final ImageView getArtwork() {
			return (ImageView) artworkView.getValue(this, viewProperties[4]);
		}

		@Override
		public View getTouchTarget() {
			// Gives the base class the tintable frame, not the whole item view, as the touch
			// target.
			return getTintable();
		}

		@Override
		protected ColorGenerator createColors(T item) {
			ColorGenerator.Builder builder = ColorGenerator.instance;
			Context context = itemView.getContext();
			// The generator is built from whatever the item's loadArtwork returns for the item
			// view's context.
			return builder.build(item.loadArtwork(context));
		}

		@Override
		protected void applyColors(ColorPackage colors) {
			// Primary text color for the title, secondary for the description, and the accent
			// wrapped in a single-color tint list so the icon shows the same tint in every view
			// state.
			getTitle().setTextColor(colors.getTextPrimary());
			getDescription().setTextColor(colors.getTextSecondary());
			getIcon().setImageTintList(ColorStateList.valueOf(colors.getAccent()));
		}

		@Override
		public void bind(T item, int position) {
			// The base bind runs first; the icon is set again because clearContent nulls it, and
			// the artwork is requested before the callback receives the holder.
			super.bind(item, position);
			getIcon().setImageResource(this.iconRes);
			item.showArtwork(getArtwork());
			this.bindCallback.invoke(this, item, Integer.valueOf(position));
		}

		@Override
		public void clearContent() {
			// Clears the text, cancels any pending Glide request on the artwork view before
			// nulling its drawable so a late load cannot paint over a recycled row, and removes
			// the icon that bind restores.
			getTitle().setText(null);
			getDescription().setText(null);
			Glide.clear(getArtwork());
			getArtwork().setImageDrawable(null);
			getIcon().setImageDrawable(null);
		}

		// Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
		public BigMediaViewHolder(ViewGroup parent, Function3<? super BigMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super BigMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, Function3<? super BigMediaViewHolder<T>, ? super T, ? super Integer, Unit> bindCallback, int iconRes, int defaultsMask, DefaultConstructorMarker marker) {
			// Other mask bits and the marker are ignored; for example, a mask of 4 passes null,
			// and a mask of 0 keeps the given listener.
			this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : onLongClickListener, bindCallback, iconRes);
		}
	}

	/**
	 * Follows the same flow as BigMediaViewHolder over a layout with no description view, so its
	 * colors reach only the title and the icon.
	 */
	public static final class BigSingleLineMediaViewHolder<T extends BaseMediaItem> extends BaseMediaViewHolder<BigSingleLineMediaViewHolder<T>, T> {
		/**
		 * Order is icon, tintable, title, artwork; getArtwork reads index 3 here, unlike index 4
		 * in the five-entry array of the two-line holder.
		 */
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigSingleLineMediaViewHolder.class), "icon", "getIcon()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigSingleLineMediaViewHolder.class), "tintable", "getTintable()Landroid/widget/FrameLayout;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigSingleLineMediaViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BigSingleLineMediaViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
		private final Function3<BigSingleLineMediaViewHolder<T>, T, Integer, Unit> bindCallback;
		private final int iconRes;
		private final ReadOnlyProperty iconView = ButterKnifeKt.bindView(this, R.id.item_icon);
		private final ReadOnlyProperty tintableView = ButterKnifeKt.bindView(this, R.id.item_tintable);
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

		public BigSingleLineMediaViewHolder(ViewGroup parent, Function3<? super BigSingleLineMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super BigSingleLineMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, Function3<? super BigSingleLineMediaViewHolder<T>, ? super T, ? super Integer, Unit> bindCallback, int iconRes) {
			super(R.layout.item_media_big_singleline, parent, onClickListener, onLongClickListener);
			this.bindCallback = (Function3<BigSingleLineMediaViewHolder<T>, T, Integer, Unit>) bindCallback;
			this.iconRes = iconRes;
			getIcon().setImageResource(this.iconRes);
		}

		public final ImageView getIcon() {
			return (ImageView) iconView.getValue(this, viewProperties[0]);
		}

		public FrameLayout getTintable() {
			return (FrameLayout) tintableView.getValue(this, viewProperties[1]);
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[2]);
		}

		public final ImageView getArtwork() {
			return (ImageView) artworkView.getValue(this, viewProperties[3]);
		}

		@Override
		public View getTouchTarget() {
			return getTintable();
		}

		@Override
		protected ColorGenerator createColors(T item) {
			ColorGenerator.Builder builder = ColorGenerator.instance;
			Context context = itemView.getContext();
			return builder.build(item.loadArtwork(context));
		}

		@Override
		protected void applyColors(ColorPackage colors) {
			getTitle().setTextColor(colors.getTextPrimary());
			// With no description view, only the primary text color and the accent are applied;
			// the secondary color goes unused.
			getIcon().setImageTintList(ColorStateList.valueOf(colors.getAccent()));
		}

		@Override
		public void bind(T item, int position) {
			super.bind(item, position);
			getIcon().setImageResource(this.iconRes);
			item.showArtwork(getArtwork());
			// The callback runs after the artwork request, so it is where the title text gets set.
			this.bindCallback.invoke(this, item, Integer.valueOf(position));
		}

		@Override
		public void clearContent() {
			// The icon set in the constructor is cleared too, and bind sets it again.
			getTitle().setText(null);
			Glide.clear(getArtwork());
			getArtwork().setImageDrawable(null);
			getIcon().setImageDrawable(null);
		}

		// Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
		public BigSingleLineMediaViewHolder(ViewGroup parent, Function3<? super BigSingleLineMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super BigSingleLineMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, Function3<? super BigSingleLineMediaViewHolder<T>, ? super T, ? super Integer, Unit> bindCallback, int iconRes, int defaultsMask, DefaultConstructorMarker marker) {
			this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : onLongClickListener, bindCallback, iconRes);
		}
	}

	/**
	 * Extends ClickableViewHolder directly, so it has no color hooks and no bind callback, and
	 * this class does not override clearContent.
	 */
	public static final class SmallMediaViewHolder<T extends BaseMediaItem> extends ClickableViewHolder<SmallMediaViewHolder<T>, T> {
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmallMediaViewHolder.class), "icon", "getIcon()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmallMediaViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
		private final int iconRes;
		private final ReadOnlyProperty iconView = ButterKnifeKt.bindView(this, R.id.item_icon);
		private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

		/**
		 * iconRes is the drawable shown, tinted white, as the icon. The item's layout is fixed to
		 * item_media_small.
		 */
		public SmallMediaViewHolder(ViewGroup parent, Function3<? super SmallMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super SmallMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, int iconRes) {
			super(R.layout.item_media_small, parent, onClickListener, onLongClickListener);
			this.iconRes = iconRes;
			// The white tint is applied once at construction; bind never touches the icon, so this
			// holder shows the same icon for every item it binds.
			ImageUtilsKt.setTintedResource(getIcon(), this.iconRes, Color.WHITE);
		}

		public final ImageView getIcon() {
			return (ImageView) iconView.getValue(this, viewProperties[0]);
		}

		public final ImageView getArtwork() {
			return (ImageView) artworkView.getValue(this, viewProperties[1]);
		}

		@Override
		public void bind(T item, int position) {
			super.bind(item, position);
			// Only the artwork changes per item; this holder has no text views.
			item.showArtwork(getArtwork());
		}

		// Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
		public SmallMediaViewHolder(ViewGroup parent, Function3<? super SmallMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super SmallMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, int iconRes, int defaultsMask, DefaultConstructorMarker marker) {
			this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : onLongClickListener, iconRes);
		}
	}

	/**
	 * Accepts any ArtworkSource, not only BaseMediaItem, and has no icon or color hooks; the title
	 * and description are left entirely to the bind callback.
	 */
	public static final class SearchMediaViewHolder<T extends ArtworkSource> extends ClickableViewHolder<SearchMediaViewHolder<T>, T> {
		/**
		 * Order is title, description, artwork, matching indexes 0, 1 and 2 read by the getters
		 * below.
		 */
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SearchMediaViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SearchMediaViewHolder.class), "description", "getDescription()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SearchMediaViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;"))};
		private final Function3<SearchMediaViewHolder<T>, T, Integer, Unit> bindCallback;
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty descriptionView = ButterKnifeKt.bindView(this, R.id.item_description);
		private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);

		public SearchMediaViewHolder(ViewGroup parent, Function3<? super SearchMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super SearchMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, Function3<? super SearchMediaViewHolder<T>, ? super T, ? super Integer, Unit> bindCallback) {
			super(R.layout.item_media_small_search, parent, onClickListener, onLongClickListener);
			this.bindCallback = (Function3<SearchMediaViewHolder<T>, T, Integer, Unit>) bindCallback;
		}

		public final ImageView getArtwork() {
			return (ImageView) artworkView.getValue(this, viewProperties[2]);
		}

		@Override
		public void bind(T item, int position) {
			super.bind(item, position);
			item.showArtwork(getArtwork());
			// The artwork is requested before the callback receives the holder, item and position.
			this.bindCallback.invoke(this, item, Integer.valueOf(position));
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[0]);
		}

		public final TextView getDescription() {
			return (TextView) descriptionView.getValue(this, viewProperties[1]);
		}

		// Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
		public SearchMediaViewHolder(ViewGroup parent, Function3<? super SearchMediaViewHolder<T>, ? super View, ? super T, Unit> onClickListener, Function3<? super SearchMediaViewHolder<T>, ? super View, ? super T, Boolean> onLongClickListener, Function3<? super SearchMediaViewHolder<T>, ? super T, ? super Integer, Unit> bindCallback, int defaultsMask, DefaultConstructorMarker marker) {
			this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : onLongClickListener, bindCallback);
		}
	}

}
