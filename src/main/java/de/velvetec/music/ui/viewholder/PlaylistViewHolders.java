/*
 * Two playlist row holders built on ClickableViewHolder. The normal holder shows the name, a
 * pluralised song count and the artwork. It also routes its play and shuffle buttons to the
 * holder's own click handling and enables both only when the playlist has songs. The small holder
 * shows only the name.
 */
package de.velvetec.music.ui.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kotterknife.ButterKnifeKt;

import com.bumptech.glide.Glide;

import de.velvetec.music.R;
import de.velvetec.music.media.Playlist;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

public abstract class PlaylistViewHolders {
	public static final class NormalPlaylistViewHolder extends ClickableViewHolder<NormalPlaylistViewHolder, Playlist> {
		/**
		 * Order is title, numberOfSongs, artwork, play, shuffle; the getters read indexes 0 to 4
		 * in that order.
		 */
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NormalPlaylistViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NormalPlaylistViewHolder.class), "numberOfSongs", "getNumberOfSongs()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NormalPlaylistViewHolder.class), "artwork", "getArtwork()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NormalPlaylistViewHolder.class), "play", "getPlay()Landroid/widget/Button;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NormalPlaylistViewHolder.class), "shuffle", "getShuffle()Landroid/widget/Button;"))};
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty numberOfSongsView = ButterKnifeKt.bindView(this, R.id.item_count);
		private final ReadOnlyProperty artworkView = ButterKnifeKt.bindView(this, R.id.item_artwork);
		private final ReadOnlyProperty playView = ButterKnifeKt.bindView(this, R.id.item_play);
		private final ReadOnlyProperty shuffleView = ButterKnifeKt.bindView(this, R.id.item_shuffle);

		public NormalPlaylistViewHolder(ViewGroup parent, Function3<? super NormalPlaylistViewHolder, ? super View, ? super Playlist, Unit> onClickListener, Function3<? super NormalPlaylistViewHolder, ? super View, ? super Playlist, Boolean> onLongClickListener) {
			super(R.layout.item_playlist_normal, parent, onClickListener, onLongClickListener);
			// Both buttons use this holder as their listener, so their clicks go through the same
			// inherited onClick that handles the row.
			getPlay().setOnClickListener(this);
			getShuffle().setOnClickListener(this);
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[0]);
		}

		public final TextView getNumberOfSongs() {
			return (TextView) numberOfSongsView.getValue(this, viewProperties[1]);
		}

		public final ImageView getArtwork() {
			return (ImageView) artworkView.getValue(this, viewProperties[2]);
		}

		public final Button getPlay() {
			return (Button) playView.getValue(this, viewProperties[3]);
		}

		public final Button getShuffle() {
			return (Button) shuffleView.getValue(this, viewProperties[4]);
		}

		@Override
		public void bind(Playlist item, int position) {
			// shuffleEnabled starts true and is cleared when songs is zero or less, so it always
			// ends equal to songs > 0, the same test used for the play button.
			boolean shuffleEnabled = true;
			super.bind(item, position);
			getTitle().setText(item.getName());
			Integer numberOfSongs = item.getSongCount();
			// A null count becomes 0, which selects the plural form for 0 and disables both
			// buttons; a count of 1 selects the form the locale uses for 1, with 1 filled in as
			// the format argument.
			int songs = numberOfSongs != null ? numberOfSongs.intValue() : 0;
			getNumberOfSongs().setText(getNumberOfSongs().getResources().getQuantityString(R.plurals.number_of_songs, songs, songs));
			item.showArtwork(getArtwork());
			getPlay().setEnabled(songs > 0);
			Button shuffle = getShuffle();
			if (songs <= 0) {
				shuffleEnabled = false;
			}
			shuffle.setEnabled(shuffleEnabled);
		}

		/**
		 * Clears the text and cancels any artwork load before dropping the drawable; the buttons'
		 * enabled state is left alone because bind always sets it again.
		 */
		public void clearContent() {
			getTitle().setText(null);
			getNumberOfSongs().setText(null);
			Glide.clear(getArtwork());
			getArtwork().setImageDrawable(null);
		}
	}

	/**
	 * Shows only the playlist name, with no artwork, count or clearContent override.
	 */
	public static final class SmallPlaylistViewHolder extends ClickableViewHolder<SmallPlaylistViewHolder, Playlist> {
		static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmallPlaylistViewHolder.class), "title", "getTitle()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmallPlaylistViewHolder.class), "icon", "getIcon()Landroid/widget/ImageView;"))};
		private final ReadOnlyProperty titleView = ButterKnifeKt.bindView(this, R.id.item_title);
		private final ReadOnlyProperty iconView = ButterKnifeKt.bindView(this, R.id.item_icon);

		public SmallPlaylistViewHolder(ViewGroup parent, Function3<? super SmallPlaylistViewHolder, ? super View, ? super Playlist, Unit> onClickListener, Function3<? super SmallPlaylistViewHolder, ? super View, ? super Playlist, Boolean> onLongClickListener) {
			super(R.layout.item_playlist_small, parent, onClickListener, onLongClickListener);
		}

		// Default-arguments constructor: bit 4 of the mask leaves out the long-click listener.
		public SmallPlaylistViewHolder(ViewGroup parent, Function3<? super SmallPlaylistViewHolder, ? super View, ? super Playlist, Unit> onClickListener, Function3<? super SmallPlaylistViewHolder, ? super View, ? super Playlist, Boolean> onLongClickListener, int defaultsMask, DefaultConstructorMarker marker) {
			this(parent, onClickListener, (defaultsMask & 4) != 0 ? null : onLongClickListener);
		}

		public final TextView getTitle() {
			return (TextView) titleView.getValue(this, viewProperties[0]);
		}

		@Override
		public void bind(Playlist item, int position) {
			super.bind(item, position);
			getTitle().setText(item.getName());
		}
	}

}
