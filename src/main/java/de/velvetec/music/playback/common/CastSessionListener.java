package de.velvetec.music.playback.common;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Combines cast session and remote media callbacks; the defaults class gives empty bodies that
 * implementers can forward to when they only need a few callbacks.
 */
public interface CastSessionListener extends SessionManagerListener<Session>, RemoteMediaClient.Listener {

    /**
     * Every method here does nothing; forwarding to one means the event is ignored on purpose.
     */
    public final class CastSessionListenerDefaults {

        public static void onSessionStarting(CastSessionListener $this, Session session) {
        }

        public static void onSessionStartFailed(CastSessionListener $this, Session session, int errorCode) {
        }

        public static void onSessionStarted(CastSessionListener $this, Session session, String sessionId) {
        }

        public static void onSessionResuming(CastSessionListener $this, Session session, String sessionId) {
        }

        public static void onSessionResumed(CastSessionListener $this, Session session, boolean wasSuspended) {
        }

        public static void onSessionResumeFailed(CastSessionListener $this, Session session, int errorCode) {
        }

        public static void onSessionSuspended(CastSessionListener $this, Session session, int reason) {
        }

        public static void onSessionEnded(CastSessionListener $this, Session session, int error) {
        }

        public static void onMetadataUpdated(CastSessionListener $this) {
        }

        public static void onPreloadStatusUpdated(CastSessionListener $this) {
        }

        public static void onSendingRemoteMediaRequest(CastSessionListener $this) {
        }

        public static void onAdBreakStatusUpdated(CastSessionListener $this) {
        }

        public static void onQueueStatusUpdated(CastSessionListener $this) {
        }
    }
}
