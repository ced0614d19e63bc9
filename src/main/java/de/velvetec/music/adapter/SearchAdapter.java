/*
 * Builds a search results screen as an outer list of at most three section rows, each holding a
 * nested RecyclerView. The sections always come in the order songs, albums, artists, an empty
 * section is left out, and a single empty-state row is shown when all three are empty. setSongs,
 * setAlbums and setArtists replace one child adapter's data and turn a section appearing or
 * disappearing into an insert, a remove or a full refresh of the outer list. getItemCount also
 * updates the noResults flag, which the setters and getItemViewType read. The songs section holds
 * at most four songs, highlights the query in each title and has a "more" button that opens a
 * detail activity for the query.
 */
package de.velvetec.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.velvetec.music.R;
import de.velvetec.music.media.Album;
import de.velvetec.music.media.Artist;
import de.velvetec.music.media.Song;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.ui.activity.AudioActivity;
import de.velvetec.music.ui.activity.SongSearchDetailActivity;
import de.velvetec.music.ui.viewholder.EmptyStateViewHolder;
import de.velvetec.music.ui.viewholder.SectionViewHolders;
import de.velvetec.music.ui.viewholder.SongViewHolders;
import de.velvetec.music.util.DimensionUtilsKt;
import de.velvetec.music.util.ImageUtilsKt;
import de.velvetec.music.util2.ItemMenuHelper;
import de.velvetec.music.view.decoration.ItemDecorations;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held weakly; the creation and bind paths throw if the activity is gone, while the "more"
     * button click just returns.
     */
    private final WeakReference<AudioActivity> activityRef;

    /**
     * Used both for highlighting song titles and as the "query" extra of the detail activity; it
     * starts empty.
     */
    private String query;

    /**
     * Albums and artists use two separate instances of the same adapter type, each feeding its own
     * section row.
     */
    private MusicAdapters.AlbumArtistAdapter albumsAdapter;

    private MusicAdapters.AlbumArtistAdapter artistsAdapter;

    /**
     * Holds at most four songs, because setSongs keeps only the first four.
     */
    private SearchAdapter.SongsAdapter songsAdapter;

    /**
     * Written only by getItemCount; true when all three child lists are empty, and it stays stale
     * until getItemCount runs again.
     */
    private boolean noResults;

    public final String getQuery() {
        return this.query;
    }

    public SearchAdapter(AudioActivity audioActivity) {
        Intrinsics.checkParameterIsNotNull(audioActivity, "activity");
        this.activityRef = new WeakReference<>(audioActivity);
        this.query = "";
        this.albumsAdapter = new MusicAdapters.AlbumArtistAdapter(audioActivity);
        this.artistsAdapter = new MusicAdapters.AlbumArtistAdapter(audioActivity);
        this.songsAdapter = new SearchAdapter.SongsAdapter();
    }

    /**
     * No notification is sent here, so new highlights and the new "more" extra take effect on the
     * next bind or click.
     */
    public final void setQuery(String query) {
        Intrinsics.checkParameterIsNotNull(query, "<set-?>");
        this.query = query;
    }

    /**
     * Inner class so that its bind and click code can read the outer query and activityRef.
     */
    public final class SongsAdapter extends RecyclerView.Adapter {
        private List<Song> songs;

        public final List<Song> getSongs() {
            return this.songs;
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }

        public SongViewHolders.SongNormalViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
            // Built fresh for each holder; it picks the action by the clicked view's id.
            final class SongClickListener extends Lambda<Unit> implements Function3<SongViewHolders.SongNormalViewHolder, View, Song, Unit> {
                SongClickListener() {
                    super(3);
                }

                @Override
                public Unit invoke(SongViewHolders.SongNormalViewHolder songNormalViewHolder, View view, Song song) {
                    this.onClick(songNormalViewHolder, view, song);
                    return Unit.INSTANCE;
                }

                public void onClick(SongViewHolders.SongNormalViewHolder songNormalViewHolder, View view, Song song) {
                    Intrinsics.checkParameterIsNotNull(songNormalViewHolder, "holder");
                    Intrinsics.checkParameterIsNotNull(view, "view");
                    Intrinsics.checkParameterIsNotNull(song, "item");
                    switch (view.getId()) {
                        // The menu view opens the item menu; any other view id starts playback.
                        case R.id.item_menu:
                            AudioActivity activity = SearchAdapter.this.activityRef.get();
                            if (activity == null) {
                                Intrinsics.throwNpe();
                            }
                            ItemMenuHelper.show(view, song, activity, true);
                            break;
                        default:
                            // Plays only the listed songs, four at most, starting from the tapped
                            // row with shuffling off.
                            PlaybackController.INSTANCE.play(SearchAdapter.SongsAdapter.this.getSongs(), songNormalViewHolder.getAdapterPosition(), PlaybackStateCompat.SHUFFLE_MODE_NONE);
                    }

                }
            }

            SongViewHolders.SongNormalViewHolder songNormalViewHolder = new SongViewHolders.SongNormalViewHolder(viewGroup, new SongClickListener(), null);
            View v = songNormalViewHolder.itemView;
            // A 56 dp left inset lines the song rows up with the 56 dp section title padding set
            // in onCreateViewHolder.
            v.setPadding(DimensionUtilsKt.dpToPx(v, 56), 0, 0, 0);
            return songNormalViewHolder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return this.createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SongViewHolders.SongNormalViewHolder) holder, position);
        }

        public void bindHolder(SongViewHolders.SongNormalViewHolder holder, int position) {
            Song song = songs.get(position);
            if (holder != null) {
                holder.bind(songs.get(position), position);
            }
            SpannableString spannable = new SpannableString(song.getTitle());
            String title = song.getTitle();
            if (title == null) {
                Intrinsics.throwNpe();
            }
            // Case-insensitive search from the start of the title; for query "lov" in "Love Me" it
            // returns 0, so characters 0 to 3 get the accent colour.
            int start = StringsKt.indexOf(title, getQuery(), 0, true);

            Context ctx = activityRef.get();
            if (ctx == null) {
                Intrinsics.throwNpe();
            }
            // The highlight colour is the accent colour from the activity's theme.
            int color = ImageUtilsKt.getAccentThemeColor(ctx);

            // Highlight the matched query in the title
            spannable.setSpan(new ForegroundColorSpan(color), start, start + getQuery().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            TextView tv;
            if (holder != null && (tv = holder.getTitle()) != null) {
                // Setting the text as SPANNABLE keeps the colour span on the text shown.
                tv.setText(spannable, TextView.BufferType.SPANNABLE);
            }

        }

        /**
         * Only the list is replaced; the outer setSongs sends the matching notification.
         */
        public final void setSongs(List<Song> songs) {
            Intrinsics.checkParameterIsNotNull(songs, "<set-?>");
            this.songs = songs;
        }

        public SongsAdapter() {
            // Starts with an empty list, so the songs section is absent until songs arrive.
            this.songs = CollectionsKt.emptyList();
        }

    }

    /**
     * wasEmpty is read before the list is replaced, because the notification depends on whether
     * the songs section appears, disappears or stays.
     */
    public final void setSongs(List<Song> songs) {
        Intrinsics.checkParameterIsNotNull(songs, "newDataSet");
        boolean wasEmpty = this.songsAdapter.getSongs().isEmpty();
        // Only the first four songs are kept, but emptiness is checked on the full argument, which
        // gives the same result.
        songsAdapter.setSongs(CollectionsKt.take(songs, 4));
        if (wasEmpty) {
            if (!songs.isEmpty()) {
                // noResults still holds the value from the last getItemCount call, when the
                // empty-state row was showing; that row must turn into a section, so a full
                // refresh is used instead of an insert.
                if (noResults) {
                    this.notifyDataSetChanged();
                } else {
                    // Songs is always the first section, so it appears at position 0.
                    this.notifyItemInserted(0);
                }
            }
        } else if (songs.isEmpty()) {
            // The count is read after the list was emptied. A value of 1 means either one other
            // section or the empty-state row is left, and both cases are refreshed in full;
            // otherwise row 0 is removed.
            if (getItemCount() == 1) {
                this.notifyDataSetChanged();
            } else {
                this.notifyItemRemoved(0);
            }
        }
        // The nested song list is always refreshed, including when the section itself did not
        // appear or disappear.
        songsAdapter.notifyDataSetChanged();
    }

    public final void setAlbums(List<Album> albums) {
        Intrinsics.checkParameterIsNotNull(albums, "newDataSet");
        boolean wasEmpty = albumsAdapter.getItems().isEmpty();
        albumsAdapter.setItems(albums);
        if (wasEmpty) {
            if (!albums.isEmpty()) {
                if (noResults) {
                    this.notifyDataSetChanged();
                } else {
                    // The albums section sits after songs: position 1 when songs are shown,
                    // otherwise 0.
                    this.notifyItemInserted((this.songsAdapter.getSongs().isEmpty()) ? 0 : 1);
                }
            }
        } else if (albums.isEmpty()) {
            if (this.getItemCount() == 1) {
                this.notifyDataSetChanged();
            } else {
                // Same position rule when albums disappear: row 1 when songs are still shown,
                // otherwise row 0.
                this.notifyItemRemoved(!this.songsAdapter.getSongs().isEmpty() ? 1 : 0);
            }
        }
        albumsAdapter.notifyDataSetChanged();
    }

    public final void setArtists(List<Artist> artists) {
        Intrinsics.checkParameterIsNotNull(artists, "newDataSet");
        boolean wasEmpty = artistsAdapter.getItems().isEmpty();
        artistsAdapter.setItems(artists);
        if (wasEmpty) {
            if (!artists.isEmpty()) {
                if (noResults) {
                    this.notifyDataSetChanged();
                } else {
                    // The count already includes artists, and artists is always the last section,
                    // so count minus one is its new position; with songs and albums shown the
                    // count is 3 and the insert is at 2.
                    this.notifyItemInserted(this.getItemCount() - 1);
                }
            }
        } else if (artists.isEmpty()) {
            if (this.getItemCount() == 1) {
                this.notifyDataSetChanged();
            } else {
                // The count is read after the list was emptied, so it is the index of the artists
                // row, the last one before.
                this.notifyItemRemoved(this.getItemCount());
            }
        }
        artistsAdapter.notifyDataSetChanged();
    }

    /**
     * The steps run in order and each reads counts left by the one before. With all three shown,
     * songs are removed at row 0 (count 2), emptying albums leaves count 1 and refreshes
     * everything, and emptying artists refreshes everything again to show the empty state.
     */
    public final void clearAll() {
        this.setSongs(CollectionsKt.emptyList());
        this.setAlbums(CollectionsKt.emptyList());
        this.setArtists(CollectionsKt.emptyList());
    }

    @Override
    public int getItemCount() {
        // Counts one row per non-empty section and returns at least 1, so the empty-state row has
        // a slot; this is also where noResults is updated.
        int count = 0;
        if (!songsAdapter.getSongs().isEmpty()) count++;
        if (!albumsAdapter.getItems().isEmpty()) count++;
        if (!artistsAdapter.getItems().isEmpty()) count++;
        this.noResults = (count == 0);
        return Math.max(count, 1);
    }

    // 0: grid section, 1: songs list section, 2: empty state
    @Override
    public int getItemViewType(int position) {
        if (noResults) {
            return 2;
        }
        // Only row 0 can be the song list, and only while songs exist; every other section row
        // uses the grid type.
        return (position == 0 && !songsAdapter.getSongs().isEmpty()) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                Context activityContext = activityRef.get();
                if (activityContext == null) {
                    Intrinsics.throwNpe();
                }
                // In a horizontal grid the span count of 2 is the number of rows, and
                // GridSpanLookup makes the first item fill both rows.
                LinearLayoutManager layoutManager = new GridLayoutManager(activityContext, 2, GridLayoutManager.HORIZONTAL, false);
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridSpanLookup((GridLayoutManager) layoutManager));
                Context ctx = viewGroup.getContext();
                RecyclerView.ItemDecoration spacingDecoration = new ItemDecorations.GridSpacingDecoration(ctx);
                // The grid row has a fixed height of 256 dp.
                int listHeight = DimensionUtilsKt.dpToPx(viewGroup, 256);
                SectionViewHolders.ListSectionViewHolder holder = new SectionViewHolders.ListSectionViewHolder(viewGroup, layoutManager, spacingDecoration, listHeight);
                int padding = DimensionUtilsKt.dpToPx(holder.itemView, 56);
                holder.getTitle().setPadding(padding, 0, 0, 0);
                // With clipToPadding off, items scroll into the 68 dp left padding instead of
                // being cut off at it.
                holder.getRecyclerView().setClipToPadding(false);
                holder.getRecyclerView().setPadding(DimensionUtilsKt.dpToPx(holder.getRecyclerView(), 68), 0, 0, 0);
                viewHolder = holder;
                break;
            case 1:
                activityContext = activityRef.get();
                if (activityContext == null) {
                    Intrinsics.throwNpe();
                }
                layoutManager = new LinearLayoutManager(activityContext);
                // The song list wraps its content height, while the grid gets a fixed
                // 256 dp.
                holder = new SectionViewHolders.ListSectionViewHolder(viewGroup, layoutManager, null, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.getTitle().setPadding(DimensionUtilsKt.dpToPx(holder.getTitle(), 56), 0, 0, 0);
                viewHolder = holder;
                break;
            case 2: {
                // All-empty results show a single empty-state row with the search image and
                // "nothing found" text.
                viewHolder = new EmptyStateViewHolder(viewGroup, R.drawable.empty_state_search, R.string.nothing_found);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only section rows are bound; the empty-state row needs nothing from the adapter.
        if (holder instanceof SectionViewHolders.ListSectionViewHolder) {
            Pair<RecyclerView.Adapter<?>, Integer> section = getSectionAt(position);
            if (section != null) {
                // Every section except the songs row at position 0 is bound plainly; the songs row
                // also gets a "more" button.
                if (position != 0 || songsAdapter.getSongs().isEmpty()) {
                    SectionViewHolders.ListSectionViewHolder sectionHolder = (SectionViewHolders.ListSectionViewHolder) holder;
                    RecyclerView.Adapter adapter = section.getFirst();
                    if (adapter == null) {
                        Intrinsics.throwNpe();
                    }
                    sectionHolder.bindSection(adapter, section.getSecond());
                } else {
                    final class ButtonClickListener extends Lambda<Unit> implements Function2<SectionViewHolders.ListSectionViewHolder, Button, Unit> {
                        ButtonClickListener() {
                            super(2);
                        }

                        @Override
                        public Unit invoke(SectionViewHolders.ListSectionViewHolder listSectionViewHolder, Button button) {
                            this.onClick(listSectionViewHolder, button);
                            return Unit.INSTANCE;
                        }

                        public void onClick(SectionViewHolders.ListSectionViewHolder listSectionViewHolder, Button button) {
                            Intrinsics.checkParameterIsNotNull(listSectionViewHolder, "holder");
                            Intrinsics.checkParameterIsNotNull(button, "button");
                            AudioActivity ctx = activityRef.get();
                            if( ctx == null)
                                return;

                            // The query field is read at click time, so the detail activity gets
                            // the current query even if it changed after binding.
                            ctx.startActivity(new Intent(ctx, SongSearchDetailActivity.class).putExtra("query", query));
                        }
                    }

                    SectionViewHolders.ListSectionViewHolder sectionHolder = (SectionViewHolders.ListSectionViewHolder) holder;

                    RecyclerView.Adapter adapter = section.getFirst();
                    if (adapter == null) {
                        Intrinsics.throwNpe();
                    }
                    sectionHolder.bindSectionWithButton(adapter, section.getSecond(), R.string.more, new ButtonClickListener());
                }
            }
        }
    }

    /**
     * Maps an outer position to its child adapter and title by walking the fixed order songs,
     * albums, artists and skipping empty sections. For example, with no songs, albums are at 0 and
     * artists at 1. It returns null where no section exists, and then nothing is bound.
     */
    private Pair<RecyclerView.Adapter<?>, Integer> getSectionAt(int position) {
        Pair<RecyclerView.Adapter<?>, Integer> section = null;
        switch (position) {
            case 0:
                if (!songsAdapter.getSongs().isEmpty()) {
                    section = new Pair<RecyclerView.Adapter<?>, Integer>(songsAdapter, R.string.songs);
                } else if (!albumsAdapter.getItems().isEmpty()) {
                    section = new Pair<RecyclerView.Adapter<?>, Integer>(albumsAdapter, R.string.albums);
                } else if (!artistsAdapter.getItems().isEmpty()) {
                    section = new Pair<RecyclerView.Adapter<?>, Integer>(artistsAdapter, R.string.artists);
                }
                break;
            case 1:
                if (!songsAdapter.getSongs().isEmpty() && !albumsAdapter.getItems().isEmpty()) {
                    section = new Pair<RecyclerView.Adapter<?>, Integer>(albumsAdapter, R.string.albums);
                } else if (!artistsAdapter.getItems().isEmpty()) {
                    section = new Pair<RecyclerView.Adapter<?>, Integer>(artistsAdapter, R.string.artists);
                }
                break;
            // Position 2 exists only when all three lists are non-empty, and then it is always
            // artists.
            case 2:
                if (!artistsAdapter.getItems().isEmpty()) {
                    section = new Pair<RecyclerView.Adapter<?>, Integer>(artistsAdapter, R.string.artists);
                }
        }
        return section;
    }
}
