package de.velvetec.music.playback.common;

import com.google.android.a.g.l;
import com.google.android.a.i.g;
import com.google.android.a.q;
import com.google.android.a.r;
import com.google.android.a.x;

import java.io.IOException;

/**
 * Player and load callbacks in one type, with empty defaults in the nested class for the ones an
 * implementer ignores.
 */
public interface PlayerEventListener extends com.google.android.a.g.c_2.a_2, r.a_2 {

    /**
     * All of these are no-ops; implementers forward here to ignore an event.
     */
    public final class PlayerEventListenerDefaults {

        public static void onTimelineChanged(PlayerEventListener $this, x timeline, Object manifest) {
        }

        public static void onTracksChanged(PlayerEventListener $this, l trackGroups, g trackSelections) {
        }

        public static void onPlayerError(PlayerEventListener $this, q error) {
        }

        public static void onPositionDiscontinuity(PlayerEventListener $this) {
        }

        public static void onLoadError(PlayerEventListener $this, IOException error) {
        }
    }
}
