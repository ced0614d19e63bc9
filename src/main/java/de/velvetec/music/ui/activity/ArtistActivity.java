/*
 * Shows one artist's detail screen: a title, a line with album and song counts, and one list below
 * them. The list holds a header with a horizontal strip of album cards, then a header and the
 * artist's songs. A ViewModel loads the artist from the intent's id and publishes the artist, its
 * albums and its songs as observed data. The content adapter puts the songs after three fixed rows
 * only when albums exist, so every mapping between position and song subtracts 3 in that case. The
 * album observer also rebuilds all rows when the album list turns empty or non-empty. Song taps
 * and the floating button update the play count and start playback, and a menu entry shows a
 * stored biography.
 */
package de.velvetec.music.ui.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import de.velvetec.music.R;
import de.velvetec.music.media.Album;
import de.velvetec.music.media.Artist;
import de.velvetec.music.media.Song;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.ui.model.ArtistViewModel;
import de.velvetec.music.ui.viewholder.HorizontalListHolder;
import de.velvetec.music.ui.viewholder.ImageViewHolders.AlbumCardHolder;
import de.velvetec.music.ui.viewholder.SectionViewHolders.HeaderSectionViewHolder;
import de.velvetec.music.ui.viewholder.SongViewHolders.SongNormalViewHolder;
import de.velvetec.music.util.DimensionUtilsKt;
import de.velvetec.music.util.PlayCountUpdater;
import de.velvetec.music.util2.AdapterUpdateCallback;
import de.velvetec.music.util2.ItemDiffCallback;
import de.velvetec.music.util2.ItemMenuHelper;
import de.velvetec.music.view.decoration.ItemDecorations;

import java.io.File;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import android.support.v7.util.DiffUtil;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ArtistActivity extends DetailActivity<Artist> {

    /**
     * Holds the album list. The content adapter reads it to decide whether the three album rows
     * exist, and hands this adapter to the horizontal strip row.
     */
    private final AlbumListAdapter albumAdapter = new AlbumListAdapter();
    /**
     * Returned by createAdapter and getAdapter, so it backs the screen's main list.
     */
    private final ContentAdapter contentAdapter = new ContentAdapter();
    private final int typeIconResId = R.drawable.opaque_ic_artist_info_black_24dp;
    private final int menuResId = R.menu.menu_artist;
    private ArtistViewModel viewModel;

    @Override
    protected void showItem(Artist item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        super.showItem(item);
        getTitleView().setText(item.getArtistName());
        // Builds text such as "3 albums • 42 songs". A null album or track count is shown as 0.
        // Each count is passed twice: once to pick the plural form and once as the format
        // argument.
        getDescription().setText(new StringBuilder()
                .append(getResources().getQuantityString(R.plurals.number_of_albums, item.getAlbumCount() != null ? item.getAlbumCount() : 0, item.getAlbumCount() != null ? item.getAlbumCount() : 0))
                .append(" \u2022 ")
                .append(getResources().getQuantityString(R.plurals.number_of_songs, item.getTrackCount() != null ? item.getTrackCount() : 0, item.getTrackCount() != null ? item.getTrackCount() : 0))
                .toString());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        if (item != null && item.getItemId() == R.id.item_biography) {
            // The biography is read as a local file at the path part of the artist's biography
            // URI.
            File file = new File(getAudioObject().getArtistBiographyUri().getPath());
            if (file.exists()) {
                // The file is read as UTF-8 text and rendered from HTML inside a dialog titled
                // with the bio string.
                new MaterialDialog.Builder(this).title(R.string.bio).content(Html.fromHtml(FilesKt.readText(file, Charsets.UTF_8))).show();
                result = true;
            } else {
                // When the file is missing, a short snackbar says so and the click reports false.
                // The base handler is not consulted for this menu item.
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_bio), Snackbar.LENGTH_SHORT).show();
            }
        } else {
            result = super.onMenuItemClick(item);
        }
        return result;
    }

    @Override
    public Integer getMenuResId() {
        return menuResId;
    }

    @Override
    public int getTypeIconRes() {
        return typeIconResId;
    }

    public ContentAdapter getAdapter() {
        return contentAdapter;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return contentAdapter;
    }

    @Override
    public void onClick(View view) {
        // The view id is compared in boxed form, so a null view falls to the else branch instead
        // of throwing.
        if (Intrinsics.areEqual(view != null ? view.getId() : null, R.id.activity_item_detail_floating_action_button)) {
            PlayCountUpdater.updatePlayCountAsync(getAudioObject(), this);
            // Plays every song from the first one, unshuffled, no matter how many album rows sit
            // above them.
            PlaybackController.INSTANCE.play(contentAdapter.getSongs(), 0, PlaybackStateCompat.SHUFFLE_MODE_NONE);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(ArtistViewModel.class);
        // A missing artist_id extra is read as 0L.
        viewModel.loadArtist(getIntent().getLongExtra("artist_id", 0L));
        viewModel.getArtist().observe(this, new Observer<Artist>() {
            @Override
            public final void onChanged(Artist artist) {
                // A null artist is ignored, leaving the current title and counts in place.
                if (artist != null) {
                    showItem(artist);
                }
            }
        });
        viewModel.getAlbums().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onAlbumsChanged((List) o);
            }

            public final void onAlbumsChanged(List<Album> list) {
                if (list == null) {
                    list = CollectionsKt.emptyList();
                }
                // The old list is read before setAlbums so the diff compares old with new. For
                // example, albums A, B becoming A, B, C inserts one card at position 2.
                List<Album> albums = albumAdapter.getAlbums();
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(albums, list));
                albumAdapter.setAlbums(list);
                // Album changes are dispatched to the nested album adapter. The content rows
                // change as a whole when albums become empty or non-empty, as the three album rows
                // come or go.
                diffResult.dispatchUpdatesTo(albumAdapter);
                // For example, with 5 songs, going from no albums to some changes the row count
                // from 5 to 8 and moves song 0 from position 0 to position 3.
                if (albums.isEmpty() != list.isEmpty()) {
                    contentAdapter.notifyDataSetChanged();
                }
            }
        });
        viewModel.getSongs().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onSongsChanged((List) o);
            }

            public final void onSongsChanged(List<Song> list) {
                if (list == null) {
                    list = CollectionsKt.emptyList();
                }
                // As with albums, the old songs are captured before setSongs, and setSongs runs
                // before dispatch so rebinds read the new list.
                List<Song> songs = contentAdapter.getSongs();
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(songs, list));
                contentAdapter.setSongs(list);
                // Song rows follow the three album rows when there are albums.
                diffResult.dispatchUpdatesTo(new AdapterUpdateCallback(contentAdapter, albumAdapter.getAlbums().isEmpty() ? 0 : 3));
            }
        });
    }

    public final class AlbumListAdapter extends RecyclerView.Adapter {

        /**
         * Starts empty, so the content adapter treats the artist as having no albums until the
         * first album list arrives.
         */
        private List<Album> albums = CollectionsKt.emptyList();

        @Override
        public int getItemCount() {
            return albums.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((AlbumCardHolder) holder, position);
        }

        public void bindHolder(AlbumCardHolder<Album> holder, int position) {
            // A null holder is skipped instead of bound.
            if (holder != null) {
                holder.bind(albums.get(position), position);
            }
        }

        public AlbumCardHolder<Album> createHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            final class OnAlbumClick extends Lambda implements Function3 {
                OnAlbumClick() {
                    super(3);
                }

                @Override
                public Object invoke(Object holder, Object view, Object item) {
                    onAlbumClick((AlbumCardHolder) holder, (View) view, (Album) item);
                    return Unit.INSTANCE;
                }

                public final void onAlbumClick(AlbumCardHolder<Album> holder, View view, Album item) {
                    Intrinsics.checkParameterIsNotNull(holder, "holder");
                    Intrinsics.checkParameterIsNotNull(view, "view");
                    Intrinsics.checkParameterIsNotNull(item, "item");
                    // Tapping a card only calls attachContext on the tapped album with this
                    // activity. Nothing else is done in this handler.
                    item.attachContext(ArtistActivity.this);
                }
            }
            return new AlbumCardHolder<>(parent, new OnAlbumClick(), null);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return createHolder(group, viewType);
        }

        public final List<Album> getAlbums() {
            return albums;
        }

        public final void setAlbums(List<Album> list) {
            Intrinsics.checkParameterIsNotNull(list, "<set-?>");
            albums = list;
        }
    }

    public final class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Song> songs = CollectionsKt.emptyList();

        @Override
        public int getItemCount() {
            // Album header, album list and song header come before the songs
            int count = songs.size();
            // For example, 2 albums and 5 songs give 8 rows, while no albums and 5 songs give 5
            // rows.
            if (!albumAdapter.getAlbums().isEmpty()) {
                count += 3;
            }
            return count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderSectionViewHolder) {
                ((HeaderSectionViewHolder) holder).setTitle(position == 0 ? R.string.albums : R.string.songs);
            } else if (holder instanceof HorizontalListHolder) {
                ((HorizontalListHolder) holder).setAdapter(albumAdapter);
            } else if (holder instanceof SongNormalViewHolder) {
                ((SongNormalViewHolder) holder).bind(songs.get(albumAdapter.getAlbums().isEmpty() ? position : position - 3), position);
            }
        }

        public final List<Song> getSongs() {
            return songs;
        }

        public final void setSongs(List<Song> list) {
            Intrinsics.checkParameterIsNotNull(list, "<set-?>");
            // Only the reference is swapped. The song observer notifies the adapter afterward, and
            // position mapping depends on the album list as well.
            songs = list;
        }

        // With albums, positions 0 and 2 are headers and position 1 is the album list
        @Override
        public int getItemViewType(int position) {
            // The type numbers are 0 for a header, 1 for the album strip and 2 for a song.
            // Position 1 keeps its own value as its type. Without albums, every position is a
            // song.
            int type = position;
            if (position >= 3 || albumAdapter.getAlbums().isEmpty()) {
                type = 2;
            } else if (position == 2) {
                type = 0;
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 0:
                    HeaderSectionViewHolder header = new HeaderSectionViewHolder(parent);
                    // Header rows get 56 dp of left padding, converted to pixels for this
                    // activity. Song rows below get the same indent.
                    header.itemView.setPadding(DimensionUtilsKt.dpToPx(ArtistActivity.this, 56), 0, 0, 0);
                    holder = header;
                    break;
                case 1:
                    // The strip is created with a horizontal layout manager and item spacing. Its
                    // adapter is attached only when the row is bound.
                    holder = new HorizontalListHolder(parent,
                            new LinearLayoutManager(ArtistActivity.this, LinearLayoutManager.HORIZONTAL, false),
                            new ItemDecorations.ItemSpacingDecoration(ArtistActivity.this));
                    break;
                case 2: {
                    final class OnSongClick extends Lambda implements Function3 {
                        OnSongClick() {
                            super(3);
                        }

                        @Override
                        public Object invoke(Object holder, Object view, Object item) {
                            onSongClick((SongNormalViewHolder) holder, (View) view, (Song) item);
                            return Unit.INSTANCE;
                        }

                        public final void onSongClick(SongNormalViewHolder holder, View view, Song item) {
                            Intrinsics.checkParameterIsNotNull(holder, "holder");
                            Intrinsics.checkParameterIsNotNull(view, "view");
                            Intrinsics.checkParameterIsNotNull(item, "item");
                            switch (view.getId()) {
                                // The row's menu button opens the item menu for that song. Any
                                // other view in the row starts playback.
                                case R.id.item_menu:
                                    ItemMenuHelper.show(view, item, ArtistActivity.this, false);
                                    break;
                                default:
                                    PlayCountUpdater.updatePlayCountAsync(ArtistActivity.this.getAudioObject(), ArtistActivity.this);
                                    // The adapter position is turned back into a song index the
                                    // same way as in onBindViewHolder. Playback therefore starts
                                    // at the tapped song within the full song list.
                                    PlaybackController.INSTANCE.play(getSongs(), albumAdapter.getAlbums().isEmpty() ? holder.getAdapterPosition() : holder.getAdapterPosition() - 3, PlaybackStateCompat.SHUFFLE_MODE_NONE);
                            }
                        }
                    }
                    SongNormalViewHolder songHolder = new SongNormalViewHolder(parent, new OnSongClick(), null);
                    songHolder.itemView.setPadding(DimensionUtilsKt.dpToPx(ArtistActivity.this, 56), 0, 0, 0);
                    holder = songHolder;
                    break;
                }
                default:
                    // getItemViewType only returns types 0 to 2, so this branch is not reached by
                    // positions this adapter produces.
                    holder = null;
                    break;
            }
            return holder;
        }
    }
}
