/*
 * Holds the play queue as shared static state behind the single INSTANCE: the tracks in their
 * given order, a shuffled copy, the current position and a shuffle flag. The position indexes
 * whichever list is active, or is -1 after clearQueue, so operations that reorder, insert or
 * remove tracks adjust it against that list. Most changes are reported to the registered
 * QueueListener objects through notifyListeners, and some operations call PlaybackController to
 * start, stop, seek or set shuffle on playback. The private constructor creates the lists, and the
 * static initializer runs it once when the class loads.
 */
package de.velvetec.music.playback;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import de.velvetec.music.model.item.MediaEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackQueue {
    public static PlaybackQueue INSTANCE = null;
    private static List<MediaEntity> tracks = null;
    private static List<MediaEntity> shuffledTracks = null;
    private static int position = 0;
    private static boolean shuffled = false;

    /**
     * Listeners are kept in registration order and notified in that order; the same listener may
     * be registered more than once.
     */
    private static List<QueueListener> listeners = null;

    // Applies the default value (false) when bit 0 of the mask is set
    public static List getUpcomingTracks$default(PlaybackQueue queue, boolean forNotification, int mask, Object handler) {
        return queue.getUpcomingTracks((mask & 1) != 0 ? false : forNotification);
    }

    // Applies the default value (false) when bit 1 of the mask is set
    public static void addTrack$default(PlaybackQueue queue, MediaEntity track, boolean playNext, int mask, Object handler) {
        queue.addTrack(track, (mask & 2) != 0 ? false : playNext);
    }

    /**
     * Every index held in position, and every index passed to or reported by listeners, refers to
     * this list.
     */
    private final List<MediaEntity> getActiveList() {
        return shuffled ? shuffledTracks : tracks;
    }

    public final int getPosition() {
        return position;
    }

    public final List<MediaEntity> getUpcomingTracks(boolean forNotification) {
        // With forNotification the result is a view of the tracks after the current one: for five
        // tracks at position 2 it is subList(3, 5), two tracks. At the last index it is a new
        // empty list. Without it the whole active list itself is returned, not a copy.
        return forNotification ? (position + 1 > CollectionsKt.getLastIndex(getActiveList()) ? new ArrayList<>() : getActiveList().subList(position + 1, getActiveList().size())) : getActiveList();
    }

    public final void setShuffleMode(int shuffleMode) {
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL && !shuffled) {
            List<MediaEntity> shuffledList = shuffledTracks;
            shuffledList.clear();
            shuffledTracks.addAll(tracks);
            Collections.shuffle(shuffledTracks);
            // After shuffling, the current track is swapped back to the current position so
            // playback does not jump: tracks [A, B, C] at position 1 shuffled to [C, A, B] finds B
            // at 2 and swaps 1 and 2, giving [C, B, A]. This needs position to index a track in
            // tracks.
            Collections.swap(shuffledTracks, position, shuffledTracks.indexOf(tracks.get(position)));
        } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE && shuffled) {
            // Moves the current track within the original order to the current position before the
            // shuffled copy is dropped, so position still points at the playing track.
            Collections.swap(tracks, position, tracks.indexOf(shuffledTracks.get(position)));
            shuffledTracks.clear();
        }
        // Any mode other than SHUFFLE_MODE_ALL counts as not shuffled.
        shuffled = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL;
        notifyListeners(l -> {
            l.onQueueChanged(getUpcomingTracks(false), false);
            return Unit.INSTANCE;
        });
    }

    public final void moveTrack(int fromPosition, int toPosition, boolean fromUpcoming) {
        int i;
        if (fromUpcoming) {
            // For upcoming-list indices the offset is position + 1: at position 3, moving 0 to 2
            // swaps active indices 4 and 6. The two tracks are exchanged, not shifted.
            i = position + fromPosition + 1;
        } else {
            i = fromPosition;
        }
        int j;
        if (fromUpcoming) {
            j = position + toPosition + 1;
        } else {
            j = toPosition;
        }
        Collections.swap(getActiveList(), i, j);
        // Only full-list indices can hit the current track, so only then does position follow it;
        // upcoming indices are always after it.
        if (!fromUpcoming) {
            if (position == fromPosition) {
                position = toPosition;
                notifyListeners(l -> {
                    l.onTrackSwapped(fromPosition, toPosition);
                    return Unit.INSTANCE;
                });
            } else if (position == toPosition) {
                position = fromPosition;
                notifyListeners(l -> {
                    l.onTrackSwapped(toPosition, fromPosition);
                    return Unit.INSTANCE;
                });
            }
        }
        // Listeners receive the indices as passed in, relative to the upcoming list when
        // fromUpcoming is set.
        notifyListeners(l -> {
            l.onTrackMoved(fromPosition, toPosition);
            return Unit.INSTANCE;
        });
    }

    public final void removeTrack(MediaEntity track) {
        if (tracks.size() == 1) {
            // The last remaining track is not removed; playback is stopped instead and the lists
            // are left as they are.
            PlaybackController.INSTANCE.stop();
        } else {
            // The index is taken from the active list before removal, since that is the index
            // listeners and position refer to.
            int index = getActiveList().indexOf(track);
            tracks.remove(track);
            // Removing from both lists keeps them holding the same tracks.
            shuffledTracks.remove(track);
            // A track removed before the current one moves the current track's position with it;
            // removing the current track leaves the position before the track that followed it.
            if (index <= position) {
                // At position 3, removing index 1 gives position 2; removing index 3 also gives 2,
                // so next() lands on the track that followed.
                position -= 1;
            }
            notifyListeners(l -> {
                l.onTrackRemoved(index);
                return Unit.INSTANCE;
            });
        }
    }

    public final void addTrack(MediaEntity track, boolean playNext) {
        if (tracks.isEmpty()) {
            // An empty queue is not appended to; playback is started with a one-track list at
            // index 0 instead.
            PlaybackController.INSTANCE.play(CollectionsKt.listOf(track), 0, 0);
        } else {
            int index;
            if (playNext) {
                // Play-next inserts at the same index in the list and, while shuffled, in the
                // shuffled list, so the new track directly follows the current one.
                index = position + 1;
                tracks.add(index, track);
                if (shuffled) {
                    shuffledTracks.add(index, track);
                }
            } else {
                // The reported index is the active list's size before the append, which is where
                // the new track lands in it.
                index = getActiveList().size();
                tracks.add(track);
                shuffledTracks.add(track);
            }
            notifyListeners(l -> {
                l.onTrackInserted(index);
                return Unit.INSTANCE;
            });
        }
    }

    public final void clearQueue(AudioService service) {
        tracks.clear();
        shuffledTracks.clear();
        // The repeat mode is reset through the service's transport controls, and that step is
        // skipped when the service has none.
        MediaControllerCompat.TransportControls transportControls = service.getTransportControls();

        if (transportControls != null) {
            transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
        }

        // -1 marks no current track; getCurrentTrack then returns null because the active list is
        // empty.
        position = -1;
        notifyListeners(l -> {
            l.onQueueChanged(getActiveList(), true);
            return Unit.INSTANCE;
        });
    }

    public final void replaceQueue(List<? extends MediaEntity> tracks, int startPosition, int shuffleMode) {
        if (PlaybackQueue.tracks.isEmpty()) {
            // Starting from an empty queue, playback callbacks are first told playback is
            // starting.
            PlaybackController.INSTANCE.dispatch((Function1<PlaybackController.PlaybackCallback, Unit>) callback -> {
                callback.onSetPlaying(true);
                return Unit.INSTANCE;
            });
        } else {
            PlaybackQueue.tracks.clear();
        }
        shuffledTracks.clear();
        PlaybackQueue.tracks.addAll(tracks);
        position = startPosition;
        shuffled = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL;
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            shuffledTracks.addAll(tracks);
            // The shuffled copy is not rearranged around the start track, so when shuffled,
            // startPosition selects whichever track the shuffle placed there.
            Collections.shuffle(shuffledTracks);
        }
        PlaybackController.INSTANCE.seekTo(0);
        PlaybackController.INSTANCE.setShuffleMode(shuffleMode);
        notifyListeners(l -> {
            l.onQueueChanged(getActiveList(), true);
            l.onTrackChanged(getActiveList().get(startPosition));
            // -1 as the old index tells listeners there was no previous current track.
            l.onTrackSwapped(-1, getPosition());
            return Unit.INSTANCE;
        });
    }

    public final boolean addListener(QueueListener callback) {
        return listeners.add(callback);
    }

    public final boolean isShuffled() {
        return shuffled;
    }

    public final boolean isLastTrack() {
        // Also true for an empty queue at position -1, since the last index of an empty list is
        // -1.
        return position == CollectionsKt.getLastIndex(getActiveList());
    }

    public final boolean removeListener(QueueListener callback) {
        return listeners.remove(callback);
    }

    /**
     * Retrieves a {@link MediaEntity} object at the given index in the active queue
     *
     * @param position The position of the desired track, -1 returns the last track, queue.size returns the first track if the repeat mode is REPEAT_MODE_ALL
     * @return A nullable {@link MediaEntity}. Null, if the specified position's index does not exist
     */
    public final MediaEntity getTrackAt(int position) {
        MediaEntity mediaEntity;
        // Checking emptiness first means the -1 fallback below never asks an empty list for its
        // last element.
        if (getActiveList().isEmpty()) {
            mediaEntity = null;
        } else {
            try {
                mediaEntity = getActiveList().get(position);
            } catch (IndexOutOfBoundsException e) {
                // Out-of-range fallback: -1 wraps to the last track. size() wraps to the first
                // track only when repeating all; any other index gives null.
                mediaEntity = position == -1 ? CollectionsKt.last(getActiveList()) : position == getActiveList().size() && Intrinsics.areEqual(PlaybackController.INSTANCE.getRepeatMode(), PlaybackStateCompat.REPEAT_MODE_ALL) ? CollectionsKt.first(getActiveList()) : null;
            }
        }

        return mediaEntity;
    }

    public final MediaEntity getCurrentTrack() {
        return getTrackAt(position);
    }

    public final void next() {
        int previousPosition = position;
        // At the last track, position stays unchanged unless repeating all, yet listeners are
        // still notified with the same track.
        if (position == CollectionsKt.getLastIndex(getActiveList())) {
            // With four tracks at position 3, repeat-all sets position to 0; any other repeat mode
            // leaves it at 3, and listeners still receive that same track with equal old and new
            // indices.
            if (Intrinsics.areEqual(PlaybackController.INSTANCE.getRepeatMode(), PlaybackStateCompat.REPEAT_MODE_ALL)) {
                position = 0;
            }
        } else {
            position += 1;
        }

        notifyListeners(l -> {
            l.onTrackChanged(getActiveList().get(getPosition()));
            l.onTrackSwapped(previousPosition, getPosition());
            return Unit.INSTANCE;
        });
    }

    public final void previous() {
        int previousPosition = position;
        // Position 0, or -1 after clearing, wraps to the last index whatever the repeat mode.
        if (position <= 0) {
            position = CollectionsKt.getLastIndex(getActiveList());
        } else {
            position -= 1;
        }

        notifyListeners(l -> {
            l.onTrackChanged(getActiveList().get(getPosition()));
            l.onTrackSwapped(previousPosition, getPosition());
            return Unit.INSTANCE;
        });
    }

    private final void notifyListeners(Function1<? super QueueListener, ? extends Object> call) {
        // The loop walks the listener list directly, so a callback must not add or remove
        // listeners while it runs.
        for (QueueListener l : listeners) {
            call.invoke(l);
        }
    }

    /**
     * Every callback is a no-op by default, so implementers override only the events they handle.
     */
    public static interface QueueListener {
        public default void onTrackChanged(MediaEntity track) {}

        public default void onQueueChanged(List<? extends MediaEntity> newQueue, boolean replaced) {}

        public default void onTrackInserted(int index) {}

        public default void onTrackSwapped(int oldIndex, int newIndex) {}

        public default void onTrackMoved(int oldIndex, int newIndex) {}

        public default void onTrackRemoved(int index) {}

        /**
         * Static no-op counterparts of the callbacks, each taking the listener as its first
         * argument.
         */
        final class QueueListenerDefaults {
            public static void onTrackChanged(QueueListener listener, MediaEntity track) {
            }

            public static void onQueueChanged(QueueListener listener, List<? extends MediaEntity> newQueue, boolean replaced) {
            }

            // Applies the default value (true) when bit 1 of the mask is set
            public static void onQueueChanged$default(QueueListener listener, List newQueue, boolean replaced, int mask, Object handler) {
                // A non-null handler is rejected; only a null handler reaches the listener call.
                if (handler != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onQueueChanged");
                }
                listener.onQueueChanged(newQueue, (mask & 2) != 0 ? true : replaced);
            }

            public static void onTrackInserted(QueueListener listener, int index) {
            }

            public static void onTrackRemoved(QueueListener listener, int index) {
            }

            public static void onTrackMoved(QueueListener listener, int oldIndex, int newIndex) {
            }

            public static void onTrackSwapped(QueueListener listener, int oldIndex, int newIndex) {
            }
        }
    }

    static {
        // Loading the class creates the one instance, whose constructor publishes itself as
        // INSTANCE.
        new PlaybackQueue();
    }

    private PlaybackQueue() {
        INSTANCE = this;
        // The lists are created here, so they exist before any method can be called through
        // INSTANCE.
        tracks = new ArrayList<>();
        shuffledTracks = new ArrayList<MediaEntity>();
        listeners = new ArrayList<>();
    }
}
