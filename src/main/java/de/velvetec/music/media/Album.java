/*
 * Represents one album from the MediaStore albums table, built from a cursor row or left empty
 * with id -1. It fills media-session metadata and loads or shows artwork from the album art file.
 * As a contextual item it opens AlbumActivity with its id. getTracks runs a separate query on the
 * calling thread against the media table for songs carrying this album's id, ordered by track
 * number.
 */
package de.velvetec.music.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.ImageView;

import de.velvetec.music.R;
import de.velvetec.music.model.ArtworkSource;
import de.velvetec.music.model.MetadataProvider;
import de.velvetec.music.model.item.ContextualMediaItem;
import de.velvetec.music.ui.activity.AlbumActivity;
import de.velvetec.music.util.ImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

public final class Album extends ContextualMediaItem implements ArtworkSource, MetadataProvider {

    private final long type;
    private long albumId;
    private String albumName;
    private String artistName;
    private String genre;
    private Integer trackCount;
    private String maxYear;
    private Uri artUri;
    private final Uri defaultArtUri;

    public Album() {
        // Type 2 is what getAudioType reports for albums; the art URI starts as Uri.EMPTY and the
        // id as -1, meaning no row has been read.
        type = 2L;
        this.artUri = Uri.EMPTY;
        this.defaultArtUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        this.albumId = -1;
    }

    public Album(Cursor cursor) {
        type = 2L;
        this.artUri = Uri.EMPTY;
        this.defaultArtUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        this.albumId = -1;
        // Columns are looked up by name, so the cursor's projection must include album, _id,
        // artist, numsongs, maxyear and album_art.
        this.albumName = cursor.getString(cursor.getColumnIndex("album"));
        setAlbumId(cursor.getLong(cursor.getColumnIndex("_id")));
        this.artistName = cursor.getString(cursor.getColumnIndex("artist"));
        this.trackCount = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("numsongs")));
        this.maxYear = cursor.getString(cursor.getColumnIndex("maxyear"));
        this.artUri = Uri.parse("file://" + cursor.getString(cursor.getColumnIndex("album_art")));
    }

    @Override
    public long getId() {
        return this.albumId;
    }

    @Override
    public Bitmap loadArtwork(Context context) {
        return ImageUtilsKt.loadBitmap(this.artUri, context);
    }

    @Override
    public MediaMetadataCompat.Builder configureMetadata(MediaMetadataCompat.Builder builder) {
        builder.putString("android.media.metadata.DISPLAY_TITLE", this.albumName);
        builder.putString("android.media.metadata.ARTIST", this.artistName);
        builder.putString("android.media.metadata.GENRE", this.genre);
        long year = 0L;
        // Missing values become 0: a null trackCount writes NUM_TRACKS 0, and a null maxYear
        // leaves YEAR at 0, while a maxyear of "1999" is parsed to 1999.
        builder.putLong("android.media.metadata.NUM_TRACKS", this.trackCount != null ? this.trackCount.intValue() : 0L);
        if (this.maxYear != null) {
            year = Long.parseLong(this.maxYear);
        }
        builder.putLong("android.media.metadata.YEAR", year);
        return builder;
    }

    public void setAlbumId(long id) {
        this.albumId = id;
    }

    @Override
    public void showArtwork(ImageView target) {
        ImageUtilsKt.loadImage(this.artUri, target, R.drawable.placeholder_album);
    }

    @Override
    public void attachContext(Context context) {
        // If no id was ever set, the extra carries -1.
        context.startActivity(new Intent(context, AlbumActivity.class).putExtra("album_id", getId()));
    }

    @Override
    public long getAudioType() {
        return this.type;
    }

    public final List<Song> getTracks(Context context) {
        List<Song> tracks = new ArrayList();
        // The projection is null, so all columns come back; this album's id is bound to album_id
        // and rows are ordered by the track column.
        Cursor cursor = ContentResolverCompat.query(context.getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album_id = ?", new String[]{String.valueOf(getId())}, "track", null);
        // moveToFirst returns false on an empty result, which yields an empty list; each Song is
        // built while the cursor sits on its row, and the cursor is closed only after the loop.
        if (cursor.moveToFirst()) {
            do {
                tracks.add(new Song(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tracks;
    }

    public final String getAlbumName() {
        return this.albumName;
    }

    public final String getArtistName() {
        return this.artistName;
    }

}
