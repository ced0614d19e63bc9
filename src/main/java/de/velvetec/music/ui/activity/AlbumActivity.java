package de.velvetec.music.ui.activity;

import android.arch.lifecycle.k;
import android.arch.lifecycle.p;
import android.arch.lifecycle.r;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.l;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.velvetec.music.R;
import de.velvetec.music.media.Album;
import de.velvetec.music.media.Song;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.ui.model.AlbumViewModel;
import de.velvetec.music.ui.viewholder.SongIndexedViewHolder;
import de.velvetec.music.util.PlayCountUpdater;
import de.velvetec.music.util2.ItemDiffCallback;

import java.util.List;

import kotlin.f.a.q;
import kotlin.f.b.i;

public final class AlbumActivity extends DetailActivity<Album> {

    private final AlbumAdapter adapter = new AlbumAdapter();
    private final int iconResId = R.drawable.opaque_ic_shuffle_black_24dp;
    private final int menuResId = R.menu.menu_album;
    private AlbumViewModel viewModel;

    @Override
    protected void bindHeader(Album item) {
        kotlin.f.b.h.b(item, "item");
        super.bindHeader(item);
        getTitleView().setText(item.getAlbumName());
        getSubtitleView().setText(item.getArtistName());
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.item_show_artist) {
            // Takes the artist id from the first song. This throws when the song list is still
            // empty, for example before loading finishes.
            startActivity(new Intent(this, ArtistActivity.class).putExtra("artist_id", kotlin.a.h.c(adapter.getItems()).getArtistId()));
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public Integer getMenuResId() {
        return menuResId;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    public AlbumAdapter getAdapter() {
        return adapter;
    }

    @Override
    public RecyclerView.a_2 getRecyclerAdapter() {
        return adapter;
    }

    @Override
    public void onClick(View view) {
        if (kotlin.f.b.h.a(view, getFloatingActionButton())) {
            // The play count is recorded for the whole album, and playback then starts at the
            // first song.
            PlayCountUpdater.updatePlayCountAsync(getItem(), this);
            PlaybackController.play(PlaybackController.INSTANCE, adapter.getItems(), 0, 0, 4, null);
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p model = r.a((l) this).a(AlbumViewModel.class);
        kotlin.f.b.h.a(model, "ViewModelProviders.of(th…bumViewModel::class.java)");
        viewModel = (AlbumViewModel) model;
        // A missing extra loads album id 0.
        viewModel.loadAlbum(getIntent().getLongExtra("album_id", 0L));
        viewModel.getAlbum().a(this, new k<Album>() {
            @Override
            public final void a(Album album) {
                if (album != null) {
                    bindHeader(album);
                }
            }
        });
        viewModel.getSongs().a(this, new k() {
            @Override
            public void a(Object o) {
                a((List) o);
            }

            public final void a(List<Song> list) {
                // A null emission is treated as an empty list, so the adapter never holds null.
                if (list == null) {
                    list = kotlin.a.h.a();
                }
                // The old list is captured before setItems replaces it, since the diff must
                // compare the old list with the new one. After the swap the result is dispatched
                // so only the changed rows animate.
                List items = adapter.getItems();
                kotlin.f.b.h.a(list, "newDataSet");
                android.support.v7.i.b_2.b_3 diffResult = android.support.v7.i.b_2.a(new ItemDiffCallback(items, list));
                adapter.setItems(list);
                diffResult.a(adapter);
            }
        });
    }

    public final class AlbumAdapter extends RecyclerView.a_2 {

        private List<Song> items = kotlin.a.h.a();

        @Override
        public int a() {
            return items.size();
        }

        public SongIndexedViewHolder createHolder(ViewGroup parent, int viewType) {
            kotlin.f.b.h.b(parent, "parent");
            final class OnSongClick extends i implements q {
                OnSongClick() {
                    super(3);
                }

                @Override
                public Object a(Object holder, Object view, Object item) {
                    a((SongIndexedViewHolder) holder, (View) view, (Song) item);
                    return kotlin.p.a;
                }

                public final void a(SongIndexedViewHolder holder, View view, Song item) {
                    kotlin.f.b.h.b(holder, "holder");
                    kotlin.f.b.h.b(view, "view");
                    kotlin.f.b.h.b(item, "item");
                    // A song tap counts as a play of the album, not of the single song.
                    PlayCountUpdater.updatePlayCountAsync(AlbumActivity.this.getItem(), AlbumActivity.this);
                    // Uses the holder's adapter position directly as the song index, since this
                    // adapter has no header rows.
                    PlaybackController.play(PlaybackController.INSTANCE, AlbumAdapter.this.getItems(), holder.e(), 0, 4, null);
                }
            }
            return new SongIndexedViewHolder(parent, new OnSongClick(), null, 1, 4, null);
        }

        @Override
        public void a(RecyclerView.w holder, int position) {
            bindHolder((SongIndexedViewHolder) holder, position);
        }

        public void bindHolder(SongIndexedViewHolder holder, int position) {
            kotlin.f.b.h.b(holder, "holder");
            holder.bind(items.get(position), position);
        }

        public final void setItems(List<Song> list) {
            kotlin.f.b.h.b(list, "<set-?>");
            items = list;
        }

        @Override
        public RecyclerView.w b(ViewGroup group, int viewType) {
            return createHolder(group, viewType);
        }

        public final List<Song> getItems() {
            return items;
        }
    }
}
