package de.velvetec.music.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.playback.PlaybackQueue;
import de.velvetec.music.ui.activity.AudioActivity;
import de.velvetec.music.ui.viewholder.SongViewHolders;
import de.velvetec.music.util.ImageUtilsKt;
import de.velvetec.music.util2.ItemMenuHelper;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Adapter over the upcoming tracks of the shared PlaybackQueue; it holds no list of its own, so
 * every count and bind reads the queue again and the queue listener callbacks must reach it before
 * the view lays out.
 */
public final class QueueAdapter extends RecyclerView.Adapter implements PlaybackQueue.QueueListener {
    private final Function2<MotionEvent, SongViewHolders.SongDraggableViewHolder, Boolean> startDragListener;
    private final AudioActivity activity;

    // Companion object
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
    public static final Companion Companion = new Companion(null);

    /**
     * The drag listener is handed to every holder so a touch on its handle can start a drag; the
     * activity is needed only for the item menu.
     */
    public QueueAdapter(Function2<? super MotionEvent, ? super SongViewHolders.SongDraggableViewHolder, Boolean> startDragListener, AudioActivity audioActivity) {
        Intrinsics.checkParameterIsNotNull(startDragListener, "startDragListener");
        Intrinsics.checkParameterIsNotNull(audioActivity, "activity");
        this.startDragListener = (Function2<MotionEvent, SongViewHolders.SongDraggableViewHolder, Boolean>) startDragListener;
        this.activity = audioActivity;
    }

    private final class ItemClickListener extends Lambda<Unit> implements Function3<SongViewHolders.SongDraggableViewHolder, View, MediaEntity, Unit> {
        ItemClickListener() {
            super(3);
        }

        @Override
        public Unit invoke(SongViewHolders.SongDraggableViewHolder songDraggableViewHolder, View view, MediaEntity mediaEntity) {
            onClick(songDraggableViewHolder, view, mediaEntity);
            return Unit.INSTANCE;
        }

        /**
         * A tap on the row itself plays the upcoming tracks from this holder's position; a tap on
         * the menu view opens the item menu; taps on any other view do nothing.
         */
        public final void onClick(SongViewHolders.SongDraggableViewHolder songDraggableViewHolder, View view, MediaEntity mediaEntity) {
            Intrinsics.checkParameterIsNotNull(songDraggableViewHolder, "holder");
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(mediaEntity, "item");
            if (Intrinsics.areEqual(view, songDraggableViewHolder.itemView)) {
                PlaybackController.INSTANCE.play(PlaybackQueue.INSTANCE.getUpcomingTracks(false), songDraggableViewHolder.getAdapterPosition(), 0);
            } else if (Intrinsics.areEqual(view, songDraggableViewHolder.getMenu())) {
                ItemMenuHelper.show(view, mediaEntity, QueueAdapter.this.activity, true);
            }
        }
    }

    // Tracks up to the current queue position are shown dimmed
    @Override
    public int getItemViewType(int position) {
        // View type 1 covers every row at or before the current queue position, so a holder made
        // for a played track is never reused for an upcoming one.
        return position <= PlaybackQueue.INSTANCE.getPosition() ? 1 : 0;
    }

    @Override
    public void onTrackInserted(int position) {
        // Inserting shifts every later row by one, so their shown index numbers are refreshed with
        // the "index" payload instead of a full rebind.
        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount() - position, "index");
    }

    @Override 
    public void onTrackRemoved(int position) {
        // Removing shifts later rows up by one; the count is read after the removal, so with 5
        // items left and position 2 the range covers rows 2 to 4.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position, "index");
    }

    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public SongViewHolders.SongDraggableViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        // The dimming is set once here from the view type, which is why getItemViewType must split
        // played and upcoming tracks.
        SongViewHolders.SongDraggableViewHolder songDraggableViewHolder = new SongViewHolders.SongDraggableViewHolder(viewGroup, new ItemClickListener(), null, startDragListener, 0);
        ImageUtilsKt.setChildrenAlpha(songDraggableViewHolder.itemView, viewType == 1 ? 0.5f : 1.0f);
        return songDraggableViewHolder;
    }

    @Override 
    public void onTrackChanged(MediaEntity mediaEntity) {
        Intrinsics.checkParameterIsNotNull(mediaEntity, "track");
        // No row changes for this event, so only the listener's default handling runs.
        PlaybackQueue.QueueListener.QueueListenerDefaults.onTrackChanged(this, mediaEntity);
    }

    @Override 
    public void onTrackSwapped(int oldPosition, int newPosition) {
        // Every row's index counts from the current position, so all rows are refreshed; a row
        // whose view type changed gets a new holder with the matching dimming.
        notifyItemRangeChanged(0, getItemCount(), "index");
    }

    @Override 
    public void onTrackMoved(int from, int to) {
        notifyItemMoved(from, to);
        // A move is assumed to be between neighbours, so only the two swapped rows get a new
        // index; a longer move would leave the rows between them with stale numbers.
        notifyItemRangeChanged(Math.min(from, to), 2, "index");
    }

    @Override 
    public int getItemCount() {
        return PlaybackQueue.getUpcomingTracks$default(PlaybackQueue.INSTANCE, false, 1, null).size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SongViewHolders.SongDraggableViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List list) {
        bindHolderWithPayloads((SongViewHolders.SongDraggableViewHolder) holder, position, list);
    }

    public void bindHolder(SongViewHolders.SongDraggableViewHolder songDraggableViewHolder, int position) {
        Intrinsics.checkParameterIsNotNull(songDraggableViewHolder, "holder");
        // The shown index is relative to the current queue position, so the playing track shows 0
        // and played tracks show negative numbers.
        songDraggableViewHolder.bind((MediaEntity) PlaybackQueue.getUpcomingTracks$default(PlaybackQueue.INSTANCE, false, 1, null).get(position), position - PlaybackQueue.INSTANCE.getPosition());
    }

    public void bindHolderWithPayloads(SongViewHolders.SongDraggableViewHolder songDraggableViewHolder, int position, List<Object> list) {
        Intrinsics.checkParameterIsNotNull(songDraggableViewHolder, "holder");
        // With no payload, this falls back to the full bind through the base adapter.
        if (list == null || !(!list.isEmpty())) {
            super.onBindViewHolder(songDraggableViewHolder, position, list);
            return;
        }
        int index = position - PlaybackQueue.INSTANCE.getPosition();
        // Only the "index" payload is handled; any other payload leaves the row as it is.
        if (list.contains("index")) {
            songDraggableViewHolder.getIndex().setText((CharSequence) String.valueOf(index));
        }
    }

    @Override
    public void onQueueChanged(List<? extends MediaEntity> list, boolean shuffled) {
        Intrinsics.checkParameterIsNotNull(list, "newQueue");
        // A new or reshuffled queue can change every row, so no finer notification is attempted.
        notifyDataSetChanged();
    }

}
