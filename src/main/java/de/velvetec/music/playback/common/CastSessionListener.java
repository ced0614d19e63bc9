/*
 * Combines the Cast session-manager callbacks and the remote media client callbacks into one
 * listener type, so a single object can be registered with both a SessionManager and a
 * RemoteMediaClient. The nested holder supplies empty static bodies that take the listener as
 * their first argument. An implementer forwards any callback it does not react to to the matching
 * method there.
 */
package de.velvetec.music.playback.common;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public interface CastSessionListener extends SessionManagerListener<Session>, RemoteMediaClient.Listener {

    /**
     * Each method here ignores all its arguments and returns at once, so forwarding to it is the
     * same as not reacting to that event.
     */
    public final class CastSessionListenerDefaults {

        /**
         * onSessionEnding and onStatusUpdated have no empty body in this holder, so an implementer
         * must write its own.
         */
        public static void onSessionStarting(CastSessionListener listener, Session session) {
        }

        public static void onSessionStartFailed(CastSessionListener listener, Session session, int errorCode) {
        }

        public static void onSessionStarted(CastSessionListener listener, Session session, String sessionId) {
        }

        public static void onSessionResuming(CastSessionListener listener, Session session, String sessionId) {
        }

        public static void onSessionResumed(CastSessionListener listener, Session session, boolean wasSuspended) {
        }

        public static void onSessionResumeFailed(CastSessionListener listener, Session session, int errorCode) {
        }

        public static void onSessionSuspended(CastSessionListener listener, Session session, int reason) {
        }

        public static void onSessionEnded(CastSessionListener listener, Session session, int error) {
        }

        public static void onMetadataUpdated(CastSessionListener listener) {
        }

        public static void onPreloadStatusUpdated(CastSessionListener listener) {
        }

        public static void onSendingRemoteMediaRequest(CastSessionListener listener) {
        }

        public static void onAdBreakStatusUpdated(CastSessionListener listener) {
        }

        public static void onQueueStatusUpdated(CastSessionListener listener) {
        }
    }
}
