/*
 * Shows one album's detail screen: the album loaded from the intent's id fills the title and
 * artist text, and its songs fill a list. A ViewModel supplies the album and its songs as observed
 * data. Each new song list is diffed against the adapter's current one, so only the changed rows
 * update. Tapping a song, or the floating button, updates the play count in the background and
 * then plays the whole list without shuffle, from the tapped song or from the first. A menu entry
 * opens the artist screen for the first song's artist.
 */
package de.velvetec.music.ui.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.velvetec.music.R;
import de.velvetec.music.media.Album;
import de.velvetec.music.media.Song;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.ui.model.AlbumViewModel;
import de.velvetec.music.ui.viewholder.SongViewHolders.SongIndexedViewHolder;
import de.velvetec.music.util.PlayCountUpdater;
import de.velvetec.music.util2.ItemDiffCallback;

import java.util.List;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import android.support.v7.util.DiffUtil;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AlbumActivity extends DetailActivity<Album> {

    /**
     * One adapter instance is returned by createAdapter and read by the click handlers, the menu
     * and the song observer. Its items list is therefore the single source for both what is shown
     * and what is played.
     */
    private final AlbumAdapter adapter = new AlbumAdapter();
    private final int typeIconResId = R.drawable.opaque_ic_shuffle_black_24dp;
    private final int menuResId = R.menu.menu_album;
    private AlbumViewModel viewModel;

    @Override
    protected void showItem(Album item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        super.showItem(item);
        getTitleView().setText(item.getAlbumName());
        getDescription().setText(item.getArtistName());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item != null && item.getItemId() == R.id.item_show_artist) {
            // The artist id comes from the first song in the list, not from the album object. The
            // call still falls through to the base handler, so the base result is what gets
            // returned.
            startActivity(new Intent(this, ArtistActivity.class).putExtra("artist_id", CollectionsKt.first(adapter.getItems()).getArtistId()));
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public Integer getMenuResId() {
        return menuResId;
    }

    @Override
    public int getTypeIconRes() {
        return typeIconResId;
    }

    public AlbumAdapter getAdapter() {
        return adapter;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return adapter;
    }

    @Override
    public void onClick(View view) {
        // Only the floating button starts playback. Any other click routed to this listener leaves
        // the screen as if back had been pressed.
        if (Intrinsics.areEqual(view, getFloatingActionButton())) {
            PlayCountUpdater.updatePlayCountAsync(getAudioObject(), this);
            // Starts at index 0 with shuffle off, so the album plays in list order.
            PlaybackController.INSTANCE.play(adapter.getItems(), 0, PlaybackStateCompat.SHUFFLE_MODE_NONE);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(AlbumViewModel.class);
        // A missing album_id extra is read as 0L and passed on unchanged.
        viewModel.loadAlbum(getIntent().getLongExtra("album_id", 0L));
        viewModel.getAlbum().observe(this, new Observer<Album>() {
            @Override
            public final void onChanged(Album album) {
                // A null album is ignored, so the previous title and description stay on screen.
                if (album != null) {
                    showItem(album);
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
                // The old list is read before it is replaced because the diff needs both lists.
                // setItems runs before dispatch so that any rebind triggered by the update reads
                // the new list. For example, going from songs A, B, C to A, C gives one removal at
                // position 1 rather than a full refresh.
                List<Song> items = adapter.getItems();
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(items, list));
                adapter.setItems(list);
                diffResult.dispatchUpdatesTo(adapter);
            }
        });
    }

    public final class AlbumAdapter extends RecyclerView.Adapter {

        /**
         * Starts empty, so the item count and the first diff work before any songs have loaded.
         */
        private List<Song> items = CollectionsKt.emptyList();

        @Override
        public int getItemCount() {
            return items.size();
        }

        public SongIndexedViewHolder createHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            final class OnSongClick extends Lambda implements Function3 {
                OnSongClick() {
                    super(3);
                }

                @Override
                public Object invoke(Object holder, Object view, Object item) {
                    onSongClick((SongIndexedViewHolder) holder, (View) view, (Song) item);
                    return Unit.INSTANCE;
                }

                public final void onSongClick(SongIndexedViewHolder holder, View view, Song item) {
                    Intrinsics.checkParameterIsNotNull(holder, "holder");
                    Intrinsics.checkParameterIsNotNull(view, "view");
                    Intrinsics.checkParameterIsNotNull(item, "item");
                    PlayCountUpdater.updatePlayCountAsync(AlbumActivity.this.getAudioObject(), AlbumActivity.this);
                    // The holder's adapter position equals the song's index because this adapter
                    // has no header rows, so playback starts at the tapped song within the full
                    // album.
                    PlaybackController.INSTANCE.play(AlbumAdapter.this.getItems(), holder.getAdapterPosition(), PlaybackStateCompat.SHUFFLE_MODE_NONE);
                }
            }
            return new SongIndexedViewHolder(parent, new OnSongClick(), null, 1);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SongIndexedViewHolder) holder, position);
        }

        public void bindHolder(SongIndexedViewHolder holder, int position) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            // The row position is passed along with the song; the holder decides how to use it.
            holder.bind(items.get(position), position);
        }

        public final void setItems(List<Song> list) {
            Intrinsics.checkParameterIsNotNull(list, "<set-?>");
            // Only the reference is swapped and no change is notified, so callers must notify the
            // adapter themselves, as the song observer does.
            items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return createHolder(group, viewType);
        }

        public final List<Song> getItems() {
            return items;
        }
    }
}
