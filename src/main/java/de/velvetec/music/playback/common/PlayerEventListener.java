/*
 * Joins ExoPlayer's media-source event callbacks and player event callbacks into one listener
 * type. The nested holder gives empty static bodies for a few player callbacks, each taking the
 * listener first, so an implementer can forward the ones it ignores.
 */
package de.velvetec.music.playback.common;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

public interface PlayerEventListener extends MediaSourceEventListener, Player.EventListener {

    /**
     * These bodies ignore every argument, so forwarding to them makes the event a no-op.
     */
    public final class PlayerEventListenerDefaults {

        public static void onTimelineChanged(PlayerEventListener listener, Timeline timeline, Object manifest) {
        }

        public static void onTracksChanged(PlayerEventListener listener, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        public static void onPlaybackParametersChanged(PlayerEventListener listener, PlaybackParameters parameters) {
        }

        public static void onPositionDiscontinuity(PlayerEventListener listener) {
        }

        public static void onLoadError(PlayerEventListener listener, IOException error) {
        }
    }
}
