/*
 * Represents an internet radio station as a playable media item, built either from a row of the
 * station table or from explicit values. Its stream URI serves as the item's playable URI, and its
 * artwork URI drives both bitmap loading and image views. Media-session metadata maps the name to
 * the title, the description to the genre and the two URIs to their keys. The audio type is fixed
 * at 6 for every station.
 */
package de.velvetec.music.radio;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.ImageView;

import de.velvetec.music.R;
import de.velvetec.music.model.item.BaseMediaItem;
import de.velvetec.music.model.item.MediaEntity;
import de.velvetec.music.util.ImageUtilsKt;

public class RadioStation extends BaseMediaItem implements MediaEntity {

    private final long audioType;
    private String name;
    private long stationId;
    private String description;
    private String subtitle;
    private Uri artworkUri;
    private Uri streamUri;
    private Long duration;

    public RadioStation(Cursor cursor) {
        this.artworkUri = Uri.EMPTY;
        this.streamUri = Uri.EMPTY;
        this.stationId = -1;
        this.audioType = 6L;
        // Columns are looked up by name, so the cursor must project name, description, stream_url,
        // image_path and _id.
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
        this.streamUri = Uri.parse(cursor.getString(cursor.getColumnIndex("stream_url")));
        this.artworkUri = Uri.parse("file://" + cursor.getString(cursor.getColumnIndex("image_path")));
        this.stationId = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    /**
     * Artwork comes before the stream in the parameter list, so callers with two URIs must keep
     * that order; -1 is the id used where no table row exists.
     */
    public RadioStation(String title, String description, Uri artworkUri, Uri streamUri, long stationId) {
        this.artworkUri = Uri.EMPTY;
        this.streamUri = Uri.EMPTY;
        this.stationId = -1;
        this.audioType = 6L;
        this.name = title;
        this.description = description;
        this.artworkUri = artworkUri;
        this.streamUri = streamUri;
        this.stationId = stationId;
    }

    public final long getStationId() {
        return this.stationId;
    }

    @Override
    public Bitmap loadArtwork(Context context) {
        return ImageUtilsKt.loadBitmap(this.artworkUri, context);
    }

    @Override
    public MediaMetadataCompat.Builder configureMetadata(MediaMetadataCompat.Builder builder) {
        // toString is called on both URIs, so this constructor's callers must pass non-null URIs
        // for metadata to build.
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.name);
        builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, this.description);
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, this.streamUri.toString());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, this.artworkUri.toString());
        return builder;
    }

    @Override
    public void showArtwork(ImageView target) {
        ImageUtilsKt.loadImage(this.artworkUri, target, R.drawable.placeholder_album);
    }

    @Override
    public long getAudioType() {
        return this.audioType;
    }

    @Override
    public final String getTitle() {
        return this.name;
    }

    @Override
    public final String getArtist() {
        // The description is reported as the artist, the same text that the metadata puts under
        // genre.
        return this.description;
    }

    @Override
    public String getAlbumName() {
        return this.subtitle;
    }

    @Override
    public Long getDuration() {
        // duration is never assigned, so this stays null.
        return this.duration;
    }

    @Override
    public final Uri getUri() {
        return this.streamUri;
    }

    @Override
    public final Uri getArtworkUri() {
        return this.artworkUri;
    }

    @Override
    public String getDisplayName() {
        // Delegates to MediaEntity's shared default implementation, passing this station.
        return MediaEntity.DefaultImpls.getDisplayName(this);
    }

}
