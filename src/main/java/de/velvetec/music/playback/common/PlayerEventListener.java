package de.velvetec.music.playback.common;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

/**
 * Player and load callbacks in one type, with empty defaults in the nested class for the ones an
 * implementer ignores.
 */
public interface PlayerEventListener extends MediaSourceEventListener, Player.EventListener {

    /**
     * All of these are no-ops; implementers forward here to ignore an event.
     */
    public final class PlayerEventListenerDefaults {

        public static void onTimelineChanged(PlayerEventListener $this, Timeline timeline, Object manifest) {
        }

        public static void onTracksChanged(PlayerEventListener $this, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        public static void onPlaybackParametersChanged(PlayerEventListener $this, PlaybackParameters parameters) {
        }

        public static void onPositionDiscontinuity(PlayerEventListener $this) {
        }

        public static void onLoadError(PlayerEventListener $this, IOException error) {
        }
    }
}
