/*
 * Shows the upcoming tracks of the PlaybackQueue singleton, reading the queue on every count and
 * bind instead of keeping its own copy. As a queue listener it turns queue events into
 * RecyclerView notifications. Most of these carry an "index" payload, so bindHolderWithPayloads
 * rewrites only each row's relative number text. Rows at or before the queue's current position
 * get view type 1, and createHolder dims those holders to half alpha. Tapping a row restarts
 * playback from that row, while tapping its menu view opens the item menu.
 */
package de.velvetec.music.adapter;

import android.support.v4.media.session.PlaybackStateCompat;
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
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class QueueAdapter extends RecyclerView.Adapter implements PlaybackQueue.QueueListener {
    /**
     * Handed unchanged to every draggable holder built in createHolder.
     */
    private final Function2<? super MotionEvent, ? super SongViewHolders.SongDraggableViewHolder, Boolean> startDragListener;
    /**
     * Only used as the host for the item menu opened from a row's menu view.
     */
    private final AudioActivity activity;

    public QueueAdapter(Function2<? super MotionEvent, ? super SongViewHolders.SongDraggableViewHolder, Boolean> startDragListener, AudioActivity activity) {
        Intrinsics.checkParameterIsNotNull(startDragListener, "startDragListener");
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        this.startDragListener = startDragListener;
        this.activity = activity;
    }

    /**
     * Kotlin function object of arity 3 that each holder calls on a click; invoke only forwards to
     * onClick and returns Unit.
     */
    private final class ItemClickListener extends Lambda<Unit> implements Function3<SongViewHolders.SongDraggableViewHolder, View, MediaEntity, Unit> {
        ItemClickListener() {
            super(3);
        }

        @Override
        public Unit invoke(SongViewHolders.SongDraggableViewHolder holder, View view, MediaEntity item) {
            onClick(holder, view, item);
            return Unit.INSTANCE;
        }

        public final void onClick(SongViewHolders.SongDraggableViewHolder holder, View view, MediaEntity item) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(item, "item");
            // The clicked view is compared by identity with the row root and with the menu view;
            // clicks on any other view do nothing.
            if (view == holder.itemView) {
                // The whole upcoming list is played from the tapped row's adapter position with
                // shuffling off, so the queue restarts at that track.
                PlaybackController.INSTANCE.play(PlaybackQueue.INSTANCE.getUpcomingTracks(false), holder.getAdapterPosition(), PlaybackStateCompat.SHUFFLE_MODE_NONE);
            } else if (view == holder.getMenu()) {
                ItemMenuHelper.show(view, item, QueueAdapter.this.activity, true);
            }
        }
    }

    // Tracks up to the current queue position are shown dimmed
    @Override
    public int getItemViewType(int position) {
        // For example, with queue position 3, rows 0 to 3 get type 1 and row 4 onward get type 0.
        return position <= PlaybackQueue.INSTANCE.getPosition() ? 1 : 0;
    }

    @Override
    public void onTrackInserted(int position) {
        // getItemCount reads the already changed queue, so the range runs from the insert point to
        // the end; with 10 tracks after an insert at 4, rows 4 to 9 (six rows) get their index
        // refreshed.
        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount() - position, "index");
    }

    @Override 
    public void onTrackRemoved(int position) {
        // Rows after the removed one have moved up by one and show stale indexes; with 9 tracks
        // left after removing row 4, rows 4 to 8 are refreshed.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position, "index");
    }

    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public SongViewHolders.SongDraggableViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        SongViewHolders.SongDraggableViewHolder holder = new SongViewHolders.SongDraggableViewHolder(viewGroup, new ItemClickListener(), null, startDragListener, 0);
        // Alpha is set only when the holder is created, so a row's dimming changes only when
        // RecyclerView builds a holder of the other view type, not on rebind.
        ImageUtilsKt.setChildrenAlpha(holder.itemView, viewType == 1 ? 0.5f : 1.0f);
        return holder;
    }

    @Override 
    public void onTrackChanged(MediaEntity track) {
        Intrinsics.checkParameterIsNotNull(track, "track");
        // No adapter work here; the event goes to the interface's default handling.
        PlaybackQueue.QueueListener.QueueListenerDefaults.onTrackChanged(this, track);
    }

    @Override 
    public void onTrackSwapped(int oldPosition, int newPosition) {
        // Every row's index counts from the current position, so all rows are refreshed; a row
        // whose view type changed gets a new holder with the matching dimming.
        notifyItemRangeChanged(0, getItemCount(), "index");
    }

    @Override 
    public void onTrackMoved(int from, int to) {
        // Refreshes the index of two rows starting at the lower of the two positions; a move from
        // 5 to 6 refreshes rows 5 and 6.
        notifyItemMoved(from, to);
        notifyItemRangeChanged(Math.min(from, to), 2, "index");
    }

    @Override 
    public int getItemCount() {
        // The count comes straight from the queue each time RecyclerView asks, so it follows the
        // queue without any stored size.
        return PlaybackQueue.INSTANCE.getUpcomingTracks(false).size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SongViewHolders.SongDraggableViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolderWithPayloads((SongViewHolders.SongDraggableViewHolder) holder, position, payloads);
    }

    public void bindHolder(SongViewHolders.SongDraggableViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // The number shown is relative to the current track: row 7 with queue position 3 shows 4,
        // the current track shows 0 and earlier tracks show negative values.
        holder.bind(PlaybackQueue.INSTANCE.getUpcomingTracks(false).get(position), position - PlaybackQueue.INSTANCE.getPosition());
    }

    public void bindHolderWithPayloads(SongViewHolders.SongDraggableViewHolder holder, int position, List<Object> payloads) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // With no payload, the base adapter's payload overload falls back to the two-argument
        // onBindViewHolder, which does a full bind through bindHolder.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        int index = position - PlaybackQueue.INSTANCE.getPosition();
        // Only the index text is rewritten; the title and other views keep their bound track, and
        // any other payload is ignored.
        if (payloads.contains("index")) {
            holder.getIndex().setText(String.valueOf(index));
        }
    }

    @Override
    public void onQueueChanged(List<? extends MediaEntity> newQueue, boolean shuffled) {
        Intrinsics.checkParameterIsNotNull(newQueue, "newQueue");
        // A full refresh also recomputes every row's view type, so dimming follows the new queue
        // position.
        notifyDataSetChanged();
    }

}
