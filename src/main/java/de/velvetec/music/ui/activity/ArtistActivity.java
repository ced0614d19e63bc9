package de.velvetec.music.ui.activity;

import android.arch.lifecycle.k;
import android.arch.lifecycle.p;
import android.arch.lifecycle.r;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.a.l;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.f;

import de.velvetec.music.R;
import de.velvetec.music.media.Album;
import de.velvetec.music.media.Artist;
import de.velvetec.music.media.Song;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.ui.model.ArtistViewModel;
import de.velvetec.music.ui.viewholder.HorizontalListHolder;
import de.velvetec.music.ui.viewholder.card.AlbumCardHolder;
import de.velvetec.music.ui.viewholder.HeaderSectionViewHolder;
import de.velvetec.music.ui.viewholder.SongNormalViewHolder;
import de.velvetec.music.util.DimensionUtilsKt;
import de.velvetec.music.util.PlayCountUpdater;
import de.velvetec.music.util2.ItemDiffCallback;
import de.velvetec.music.util2.ItemMenuHelper;
import de.velvetec.music.view.decoration.ItemDecorations;

import java.io.File;
import java.util.List;

import kotlin.e.g;
import kotlin.f.a.q;

public final class ArtistActivity extends DetailActivity<Artist> {

    private final AlbumListAdapter albumAdapter = new AlbumListAdapter();
    private final ContentAdapter contentAdapter = new ContentAdapter();
    private final int iconResId = R.drawable.opaque_ic_artist_info_black_24dp;
    private final int menuResId = R.menu.menu_artist;
    private ArtistViewModel viewModel;

    @Override
    protected void bindHeader(Artist item) {
        kotlin.f.b.h.b(item, "item");
        super.bindHeader(item);
        getTitleView().setText(item.getArtistName());
        // Album and track counts may be null and are treated as 0, both for choosing the plural
        // form and for the shown number.
        getSubtitleView().setText(new StringBuilder()
                .append(getResources().getQuantityString(R.plurals.number_of_albums, item.getAlbumCount() != null ? item.getAlbumCount() : 0, item.getAlbumCount() != null ? item.getAlbumCount() : 0))
                .append(" \u2022 ")
                .append(getResources().getQuantityString(R.plurals.number_of_songs, item.getTrackCount() != null ? item.getTrackCount() : 0, item.getTrackCount() != null ? item.getTrackCount() : 0))
                .toString());
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Stays false when the biography file is missing, so the menu event is then neither
        // handled here nor passed to the parent.
        boolean result = false;
        if (item != null && item.getItemId() == R.id.item_biography) {
            // The biography is read from a local file path taken from the artist's URI. If nothing
            // is stored there, a snackbar is shown and the item is reported as not handled.
            File file = new File(getItem().getArtistBiographyUri().getPath());
            if (file.exists()) {
                new f.a_2(this).a(R.string.bio).b(Html.fromHtml(g.a(file, null, 1, null))).c();
                result = true;
            } else {
                Snackbar.a(findViewById(android.R.id.content), getString(R.string.no_bio), Snackbar.LENGTH_SHORT).b();
            }
        } else {
            result = super.onMenuItemSelected(item);
        }
        return result;
    }

    @Override
    public Integer getMenuResId() {
        return menuResId;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    public ContentAdapter getAdapter() {
        return contentAdapter;
    }

    @Override
    public RecyclerView.a_2 getRecyclerAdapter() {
        return contentAdapter;
    }

    @Override
    public void onClick(View view) {
        // The view id is compared as a boxed value, so a null view falls through to the parent's
        // click handling.
        if (kotlin.f.b.h.a(view != null ? view.getId() : null, R.id.activity_item_detail_floating_action_button)) {
            PlayCountUpdater.updatePlayCountAsync(getItem(), this);
            PlaybackController.play(PlaybackController.INSTANCE, contentAdapter.getSongs(), 0, 0, 4, null);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p model = r.a((l) this).a(ArtistViewModel.class);
        kotlin.f.b.h.a(model, "ViewModelProviders.of(th…istViewModel::class.java)");
        viewModel = (ArtistViewModel) model;
        viewModel.loadArtist(getIntent().getLongExtra("artist_id", 0L));
        viewModel.getArtist().a(this, new k<Artist>() {
            @Override
            public final void a(Artist artist) {
                if (artist != null) {
                    bindHeader(artist);
                }
            }
        });
        // Each list update is diffed against the adapter's current list before it is swapped in. A
        // null list is treated as empty so the diff always has two lists.
        viewModel.getAlbums().a(this, new k() {
            @Override
            public void a(Object o) {
                a((List) o);
            }

            public final void a(List<Album> list) {
                if (list == null) {
                    list = kotlin.a.h.a();
                }
                List albums = albumAdapter.getAlbums();
                kotlin.f.b.h.a(list, "newDataSet");
                android.support.v7.i.b_2.b_3 diffResult = android.support.v7.i.b_2.a(new ItemDiffCallback(albums, list));
                albumAdapter.setAlbums(list);
                // Album changes are dispatched only to the nested album adapter. The content row
                // count also depends on albums becoming empty or non-empty, and nothing here
                // notifies the content adapter of that.
                diffResult.a(albumAdapter);
            }
        });
        viewModel.getSongs().a(this, new k() {
            @Override
            public void a(Object o) {
                a((List) o);
            }

            public final void a(List<Song> list) {
                if (list == null) {
                    list = kotlin.a.h.a();
                }
                // The old list is captured before setSongs replaces it. Diffing after the swap
                // would compare the new list with itself and dispatch no changes.
                List songs = contentAdapter.getSongs();
                kotlin.f.b.h.a(list, "newDataSet");
                android.support.v7.i.b_2.b_3 diffResult = android.support.v7.i.b_2.a(new ItemDiffCallback(songs, list));
                contentAdapter.setSongs(list);
                diffResult.a(contentAdapter);
            }
        });
    }

    public final class AlbumListAdapter extends RecyclerView.a_2 {

        private List<Album> albums = kotlin.a.h.a();

        @Override
        public int a() {
            return albums.size();
        }

        @Override
        public void a(RecyclerView.w holder, int position) {
            bindHolder((AlbumCardHolder) holder, position);
        }

        public void bindHolder(AlbumCardHolder<Album> holder, int position) {
            if (holder != null) {
                holder.bind(albums.get(position), position);
            }
        }

        public AlbumCardHolder<Album> createHolder(ViewGroup parent, int viewType) {
            kotlin.f.b.h.b(parent, "parent");
            final class OnAlbumClick extends kotlin.f.b.i implements q {
                OnAlbumClick() {
                    super(3);
                }

                @Override
                public Object a(Object holder, Object view, Object item) {
                    a((AlbumCardHolder) holder, (View) view, (Album) item);
                    return kotlin.p.a;
                }

                public final void a(AlbumCardHolder<Album> holder, View view, Album item) {
                    kotlin.f.b.h.b(holder, "holder");
                    kotlin.f.b.h.b(view, "view");
                    kotlin.f.b.h.b(item, "item");
                    // Tapping an album card hands the activity to the album as its context, and
                    // the rest of the action is left to the album.
                    item.attachContext(ArtistActivity.this);
                }
            }
            return new AlbumCardHolder<>(parent, new OnAlbumClick(), null, 4, null);
        }

        @Override
        public RecyclerView.w b(ViewGroup group, int viewType) {
            return createHolder(group, viewType);
        }

        public final List<Album> getAlbums() {
            return albums;
        }

        public final void setAlbums(List<Album> list) {
            kotlin.f.b.h.b(list, "<set-?>");
            albums = list;
        }
    }

    public final class ContentAdapter extends RecyclerView.a_2<RecyclerView.w> {

        private List<Song> songs = kotlin.a.h.a();

        @Override
        public int a() {
            // Album header, album list and song header come before the songs
            int i = songs.size();
            // With albums, three rows come first: the albums header at 0, the horizontal album
            // list at 1 and the songs header at 2. For example, 2 albums and 5 songs give 8 rows,
            // and without albums the count equals the song count.
            if (!albumAdapter.getAlbums().isEmpty()) {
                i += 3;
            }
            return i;
        }

        @Override
        public void a(RecyclerView.w holder, int position) {
            // Only a header at position 0 gets the albums title, and any other header is the songs
            // header. This matches the type map, which places headers only at 0 and 2.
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
            kotlin.f.b.h.b(list, "<set-?>");
            songs = list;
        }

        // With albums, positions 0 and 2 are headers and position 1 is the album list
        @Override
        public int b(int position) {
            int type = position;
            // Any position from 3 on, and every position when there are no albums, is a song row,
            // type 2. Position 0 maps to itself as a header (type 0), and 1 stays 1 for the album
            // list.
            if (position >= 3 || albumAdapter.getAlbums().isEmpty()) {
                type = 2;
            } else if (position == 2) {
                type = 0;
            }
            return type;
        }

        @Override
        public RecyclerView.w b(ViewGroup parent, int viewType) {
            kotlin.f.b.h.b(parent, "parent");
            RecyclerView.w holder;
            switch (viewType) {
                case 0:
                    HeaderSectionViewHolder header = new HeaderSectionViewHolder(parent);
                    // Headers and song rows share a 56dp start inset so their text lines up.
                    header.a_5.setPadding(DimensionUtilsKt.dpToPx(ArtistActivity.this, 56), 0, 0, 0);
                    holder = header;
                    break;
                case 1:
                    holder = new HorizontalListHolder(parent,
                            new LinearLayoutManager(ArtistActivity.this, LinearLayoutManager.HORIZONTAL, false),
                            new ItemDecorations.ItemSpacingDecoration(ArtistActivity.this, 0, 2, null), 0, 8, null);
                    break;
                case 2: {
                    final class OnSongClick extends kotlin.f.b.i implements q {
                        OnSongClick() {
                            super(3);
                        }

                        @Override
                        public Object a(Object holder, Object view, Object item) {
                            a((SongNormalViewHolder) holder, (View) view, (Song) item);
                            return kotlin.p.a;
                        }

                        public final void a(SongNormalViewHolder holder, View view, Song item) {
                            kotlin.f.b.h.b(holder, "holder");
                            kotlin.f.b.h.b(view, "view");
                            kotlin.f.b.h.b(item, "item");
                            switch (view.getId()) {
                                case R.id.item_menu:
                                    ItemMenuHelper.showItemMenu(view, item, ArtistActivity.this, false, 8, null);
                                    break;
                                default:
                                    PlayCountUpdater.updatePlayCountAsync(ArtistActivity.this.getItem(), ArtistActivity.this);
                                    // The adapter position is turned back into a song index in the
                                    // same way as in binding, so playback starts at the tapped
                                    // song and not three rows later.
                                    PlaybackController.play(PlaybackController.INSTANCE, getSongs(), albumAdapter.getAlbums().isEmpty() ? holder.e() : holder.e() - 3, 0, 4, null);
                            }
                        }
                    }
                    SongNormalViewHolder songHolder = new SongNormalViewHolder(parent, new OnSongClick(), null, 4, null);
                    songHolder.a_5.setPadding(DimensionUtilsKt.dpToPx(ArtistActivity.this, 56), 0, 0, 0);
                    holder = songHolder;
                    break;
                }
                // Only the types 0, 1 and 2 from the type map are ever requested, so this branch
                // is not reached.
                default:
                    holder = null;
                    break;
            }
            return holder;
        }
    }
}
