/*
 * Plays media on a Cast receiver as a process-wide AudioEngine singleton whose state lives in
 * static fields. connect obtains the Cast session manager, registers this object for session
 * events and creates a local HTTP server on port 1234. createPlayers then attaches to the current
 * session's remote client and starts that server. playTrack turns a song or radio station into
 * Cast MediaInfo that points the receiver at locally served files, and transport calls go straight
 * to the remote client. Status and progress flow back through setState and updatePosition, and a
 * snapshot taken as a session ends keeps the getters answering.
 */
package de.velvetec.music.playback.player;

import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;

import de.velvetec.music.util.ArtworkUtils;
import de.velvetec.music.media.Song;
import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.radio.RadioStation;
import de.velvetec.music.util2.AppUtils;
import de.velvetec.music.playback.AudioService;
import de.velvetec.music.playback.PlaybackController;
import de.velvetec.music.playback.common.CastSessionListener;
import de.velvetec.music.playback.cast.LocalMediaServer;

import kotlin.Triple;

public final class CastEngine extends AudioEngine implements RemoteMediaClient.ProgressListener, CastSessionListener {

    /**
     * Used as the cast image whenever the entity has no valid artwork URI.
     */
    private static final Uri defaultArtworkUri;
    /**
     * Null before connect, after disconnect, or when the Cast context could not be obtained; every
     * getter treats null as no live session.
     */
    private static SessionManager sessionManager;
    /**
     * Set only by createPlayers and cleared by releasePlayers; every transport call is a no-op
     * while it is null.
     */
    private static RemoteMediaClient remoteMediaClient;
    private static LocalMediaServer localServer;
    /**
     * Playing flag, duration and position, in that order, captured in onSessionEnding and cleared
     * in disconnect.
     */
    private static Triple<Boolean, Long, Long> lastSessionState;
    public static final CastEngine INSTANCE;

    /**
     * Builds music-track metadata whose only image is the given URI; the title, artist and album
     * strings are copied across unchanged.
     */
    private final MediaMetadata createMediaMetadata(Uri uri, MediaMetadataCompat metadataCompat) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.addImage(new WebImage(uri));
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        return mediaMetadata;
    }

    /**
     * Does nothing when no remote client is attached, so a load before createPlayers is
     * silently dropped.
     */
    private final void loadMedia(MediaInfo mediaInfo, boolean playImmediate, long startPosition) {
        RemoteMediaClient client = remoteMediaClient;
        if (client != null) {
            client.load(mediaInfo, playImmediate, startPosition);
        }

    }

    /**
     * Builds the stream URL and artwork URI for the track, then loads it so it starts playing at
     * startPosition. A missing service is thrown to the caller, but any failure while building or
     * loading is logged to Crashlytics and the track is simply not loaded.
     */
    @Override
    public void playTrack(MediaEntity track, long startPosition) {
        Uri mediaUri = track.getUri();
        Uri artworkUri = track.getArtworkUri();
        MediaMetadataCompat metadataCompat = track.getMetadata();
        StringBuilder basePath = (new StringBuilder()).append("http://");
        AudioService service = this.getService();
        if (service == null) {
            throw new NullPointerException();
        }

        basePath.append(AppUtils.INSTANCE.getLocalIpAddress(service)).append(":").append(1234);

        try {
            String streamUrl = null;
            Uri castArtworkUri = defaultArtworkUri;
            Integer streamType = null;
            // A song is streamed from the local server: if its URI resolves to path p, the stream
            // URL is basePath followed by p, and its artwork is served the same way.
            if (track instanceof Song) {
                streamUrl = (new StringBuilder()).append(basePath.toString()).append(ArtworkUtils.getPathFromUri(mediaUri, service)).toString();
                if (ArtworkUtils.isValidUri(artworkUri)) {
                    castArtworkUri = Uri.parse((new StringBuilder()).append(basePath.toString()).append(ArtworkUtils.getPathFromUri(artworkUri, service)).toString());
                }

                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            } else if (track instanceof RadioStation) {
                // A radio station is streamed from its own URI; only its artwork goes through the
                // local server.
                streamUrl = mediaUri.toString();
                if (ArtworkUtils.isValidUri(artworkUri)) {
                    castArtworkUri = Uri.parse((new StringBuilder()).append(basePath.toString()).append(ArtworkUtils.getPathFromUri(artworkUri, service)).toString());
                }

                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            }

            MediaInfo.Builder mediaInfoBuilder = (new MediaInfo.Builder(streamUrl)).setContentType("audio/*");
            MediaMetadata mediaMetadata = this.createMediaMetadata(castArtworkUri, metadataCompat);
            // Any other entity type leaves both streamUrl and streamType null, so building ends in
            // an exception inside the try and nothing is loaded.
            if (streamType == null) {
                throw new NullPointerException();
            }

            MediaInfo mediaInfo = mediaInfoBuilder.setMetadata(mediaMetadata).setStreamType(streamType).build();
            this.loadMedia(mediaInfo, true, startPosition);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }

    }

    /**
     * The position goes to the remote client unchanged; without an attached client the seek is
     * dropped.
     */
    @Override
    public void seekTo(long position) {
        RemoteMediaClient client = remoteMediaClient;
        if (client != null) {
            client.seek(position);
        }

    }

    @Override
    protected void connect() {
        // Unlike the Cast lookup below, a missing service is not tolerated and is thrown.
        AudioService service = this.getService();
        if (service == null) {
            throw new NullPointerException();
        }

        // The session listener is registered here and removed in disconnect(); each connect
        // replaces the previous server and manager.
        // Without Play services there is no cast context: the engine then stays without a session
        // instead of taking the service down.
        try {
            sessionManager = CastContext.getSharedInstance(service).getSessionManager();
        } catch (Exception exception) {
            sessionManager = null;
        }
        // Only a manager obtained here receives the listener; without one, the engine still
        // creates the server below.
        SessionManager manager = sessionManager;
        if (manager != null) {
            manager.addSessionManagerListener(this);
        }

        // Port 1234 must match the one used in playTrack's URLs.
        localServer = new LocalMediaServer(1234);
    }

    /**
     * Calls the superclass first, then clears all session state; once lastSessionState is gone the
     * getters fall back to false and zero.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        SessionManager manager = sessionManager;
        if (manager != null) {
            manager.removeSessionManagerListener(this);
        }

        sessionManager = null;
        localServer = null;
        lastSessionState = null;
    }

    @Override
    protected void createPlayers() {
        SessionManager manager = sessionManager;
        RemoteMediaClient client = null;
        if (manager != null) {
            CastSession castSession = manager.getCurrentCastSession();
            if (castSession != null) {
                client = castSession.getRemoteMediaClient();
            }
        }

        // Any previously attached client is replaced without its listeners being removed, so
        // releasePlayers should run first.
        remoteMediaClient = client;
        if (client != null) {
            client.addListener(this);
            // Progress is reported every 500 ms and arrives in onProgressUpdated.
            client.addProgressListener(this, 500L);
        }

        // The server starts even when no cast session exists, as long as connect created it.
        LocalMediaServer server = localServer;
        if (server != null) {
            server.start();
        }

    }

    @Override
    protected void releasePlayers() {
        // Teardown reverses createPlayers: server stopped, listeners removed, then the client
        // reference cleared.
        LocalMediaServer server = localServer;
        if (server != null) {
            server.stop();
        }

        RemoteMediaClient client = remoteMediaClient;
        if (client != null) {
            client.removeProgressListener(this);
            client.removeListener(this);
        }

        remoteMediaClient = null;
    }

    @Override
    public void play() {
        RemoteMediaClient client = remoteMediaClient;
        if (client != null) {
            client.play();
        }

    }

    @Override
    public void pause() {
        RemoteMediaClient client = remoteMediaClient;
        if (client != null) {
            client.pause();
        }

    }

    /**
     * Unlike stopQuietly, this waits for the request result before reporting STATE_STOPPED.
     */
    @Override
    public void stop() {
        RemoteMediaClient client = remoteMediaClient;
        if (client != null) {
            PendingResult<RemoteMediaClient.MediaChannelResult> result = client.stop();
            if (result != null) {
                // STATE_STOPPED is set only after the device answers the stop request, through
                // StopResultCallback.
                result.setResultCallback(StopResultCallback.INSTANCE);
            }
        }

    }

    /**
     * The callbacks below that forward to CastSessionListenerDefaults reach empty bodies there, so
     * these events change nothing in the engine.
     */
    @Override
    public void onAdBreakStatusUpdated() {
        CastSessionListener.CastSessionListenerDefaults.onAdBreakStatusUpdated(this);
    }

    @Override
    public void onMetadataUpdated() {
        CastSessionListener.CastSessionListenerDefaults.onMetadataUpdated(this);
    }

    @Override
    public void onPreloadStatusUpdated() {
        CastSessionListener.CastSessionListenerDefaults.onPreloadStatusUpdated(this);
    }

    /**
     * Only the progress is used; the duration reported with it is dropped, and getDuration asks
     * the client instead.
     */
    @Override
    public void onProgressUpdated(long progressMs, long durationMs) {
        this.updatePosition(progressMs);
    }

    @Override
    public void onQueueStatusUpdated() {
        CastSessionListener.CastSessionListenerDefaults.onQueueStatusUpdated(this);
    }

    @Override
    public void onSendingRemoteMediaRequest() {
        CastSessionListener.CastSessionListenerDefaults.onSendingRemoteMediaRequest(this);
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        CastSessionListener.CastSessionListenerDefaults.onSessionEnded(this, session, error);
    }

    /**
     * Runs while the session is still connected, so the snapshot reads live values from the
     * client. For example, playing at 42000 ms of a 180000 ms stream stores (true, 180000, 42000),
     * which isPlaying, getDuration and getPosition return once the session is gone.
     */
    @Override
    public void onSessionEnding(Session session) {
        lastSessionState = new Triple<>(this.isPlaying(), this.getDuration(), this.getPosition());
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        CastSessionListener.CastSessionListenerDefaults.onSessionResumeFailed(this, session, error);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        CastSessionListener.CastSessionListenerDefaults.onSessionResumed(this, session, wasSuspended);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        CastSessionListener.CastSessionListenerDefaults.onSessionResuming(this, session, sessionId);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        CastSessionListener.CastSessionListenerDefaults.onSessionStartFailed(this, session, error);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        CastSessionListener.CastSessionListenerDefaults.onSessionStarted(this, session, sessionId);
    }

    @Override
    public void onSessionStarting(Session session) {
        CastSessionListener.CastSessionListenerDefaults.onSessionStarting(this, session);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        CastSessionListener.CastSessionListenerDefaults.onSessionSuspended(this, session, reason);
    }

    /**
     * Maps the receiver's player state to a PlaybackStateCompat state, but only while the
     * PlaybackController is active.
     */
    @Override
    public void onStatusUpdated() {
        Integer playerState = null;
        try {
            if (PlaybackController.INSTANCE.isActive()) {
                RemoteMediaClient client = remoteMediaClient;
                MediaStatus mediaStatus;
                if (client != null) {
                    mediaStatus = client.getMediaStatus();
                } else {
                    mediaStatus = null;
                }

                // With no client or no media status, playerState stays null, no branch below
                // matches, and the engine state is left as it is.
                if (mediaStatus != null) {
                    playerState = mediaStatus.getPlayerState();
                }

                // An idle player is handled by its idle reason; other reasons leave the state
                // unchanged.
                if (Integer.valueOf(MediaStatus.PLAYER_STATE_IDLE).equals(playerState)) {
                    // Player is idle: the idle reason decides the new state
                    switch (mediaStatus.getIdleReason()) {
                        case MediaStatus.IDLE_REASON_NONE:
                        case MediaStatus.IDLE_REASON_INTERRUPTED:
                            this.setState(PlaybackStateCompat.STATE_NONE);
                            break;
                        case MediaStatus.IDLE_REASON_FINISHED:
                            // Repeated idle updates with this reason do not go on to the next track
                            // again once STATE_SKIPPING_TO_NEXT is set.
                            if (this.getState() != PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                                this.setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
                                this.onPlaybackCompleted();
                            }
                            break;
                        case MediaStatus.IDLE_REASON_ERROR:
                            this.setState(PlaybackStateCompat.STATE_ERROR);
                            break;
                        default:
                            break;
                    }
                } else if (Integer.valueOf(MediaStatus.PLAYER_STATE_BUFFERING).equals(playerState)) {
                    this.setState(PlaybackStateCompat.STATE_BUFFERING);
                } else if (Integer.valueOf(MediaStatus.PLAYER_STATE_PAUSED).equals(playerState)) {
                    this.setState(PlaybackStateCompat.STATE_PAUSED);
                } else if (Integer.valueOf(MediaStatus.PLAYER_STATE_PLAYING).equals(playerState)) {
                    this.setState(PlaybackStateCompat.STATE_PLAYING);
                } else if (Integer.valueOf(MediaStatus.PLAYER_STATE_UNKNOWN).equals(playerState)) {
                    // An unknown remote state also clears to STATE_NONE, the same as an idle
                    // player with no reason.
                    this.setState(PlaybackStateCompat.STATE_NONE);
                }
            }
        } catch (Exception exception) {
            // Failures while mapping are only printed, so a bad status update is never passed back
            // to the Cast callback's caller.
            exception.printStackTrace();
        }

    }

    /**
     * Sends stop without waiting for a result, so no STATE_STOPPED follows from it.
     */
    @Override
    public void stopQuietly() {
        try {
            RemoteMediaClient client = remoteMediaClient;
            if (client != null) {
                client.stop();
            }
        } catch (Exception exception) {
            // State is reset to STATE_NONE only if stop throws; a normal stop leaves state alone.
            this.setState(PlaybackStateCompat.STATE_NONE);
        }

    }

    /**
     * Reads the live client only while the current session is connected; a connected session with
     * no attached client yields false rather than the snapshot. Otherwise the last snapshot
     * answers, and with no snapshot the result is false.
     */
    @Override
    public boolean isPlaying() {
        SessionManager manager = sessionManager;
        if (manager != null) {
            Session currentSession = manager.getCurrentSession();
            if (currentSession != null) {
                if (currentSession.isConnected()) {
                    RemoteMediaClient client = remoteMediaClient;
                    return client != null ? client.isPlaying() : false;
                }
            }
        }

        Triple<Boolean, Long, Long> state = lastSessionState;
        if (state != null) {
            Boolean playing = state.getFirst();
            if (playing != null) {
                return playing.booleanValue();
            }
        }

        return false;
    }

    /**
     * Same lookup order as isPlaying: the live stream duration, then the snapshot duration, then
     * 0.
     */
    public long getDuration() {
        SessionManager manager = sessionManager;
        if (manager != null) {
            Session currentSession = manager.getCurrentSession();
            if (currentSession != null) {
                if (currentSession.isConnected()) {
                    RemoteMediaClient client = remoteMediaClient;
                    return client != null ? client.getStreamDuration() : 0L;
                }
            }
        }

        Triple<Boolean, Long, Long> state = lastSessionState;
        if (state != null) {
            Long duration = state.getSecond();
            if (duration != null) {
                return duration.longValue();
            }
        }

        return 0L;
    }

    /**
     * Same lookup order, with the client's approximate stream position as the live value;
     * onSessionEnding relies on this to snapshot the position.
     */
    @Override
    public long getPosition() {
        SessionManager manager = sessionManager;
        if (manager != null) {
            Session currentSession = manager.getCurrentSession();
            if (currentSession != null) {
                if (currentSession.isConnected()) {
                    RemoteMediaClient client = remoteMediaClient;
                    return client != null ? client.getApproximateStreamPosition() : 0L;
                }
            }
        }

        Triple<Boolean, Long, Long> state = lastSessionState;
        if (state != null) {
            Long position = state.getThird();
            if (position != null) {
                return position.longValue();
            }
        }

        return 0L;
    }

    /**
     * Private, so INSTANCE is the only engine and all the static state belongs to it.
     */
    private CastEngine() {
    }

    static {
        INSTANCE = new CastEngine();
        defaultArtworkUri = Uri.parse("https://cdn.example/default_artwork.png");
    }
}
