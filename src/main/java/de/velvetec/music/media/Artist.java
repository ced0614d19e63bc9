/*
 * Represents one MediaStore artist, holding a name and track and album counts, with id -1 until
 * one is set. It fills media-session metadata, shows artwork from an artist image URI that starts
 * as Uri.EMPTY, and opens ArtistActivity with its id. fetchMetadata fills the image and biography
 * URIs from MetadataStore and starts ArtistMetadataService with the name and id when both are
 * still empty; setArtistImageUri can also replace the image URI directly. getTracks queries the
 * media table for this artist's songs, sorted by title key.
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
import de.velvetec.music.database.MetadataStore;
import de.velvetec.music.lastfm.ArtistMetadataService;
import de.velvetec.music.model.ArtworkSource;
import de.velvetec.music.model.MetadataProvider;
import de.velvetec.music.model.item.ContextualMediaItem;
import de.velvetec.music.ui.activity.ArtistActivity;
import de.velvetec.music.util.ImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Artist extends ContextualMediaItem implements ArtworkSource, MetadataProvider {

    private final long type;
    private long artistId;
    private String artistName;
    private Integer trackCount;
    private Integer albumCount;
    private Uri artistBiographyUri;
    private Uri artistImageUri;
    private final Uri defaultArtUri;

    public Artist() {
        // Type 3 is what getAudioType reports for artists; image and biography start as Uri.EMPTY
        // so image loading and the emptiness checks in fetchMetadata get a non-null value.
        type = 3L;
        this.defaultArtUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        this.artistId = -1;
        this.artistBiographyUri = Uri.EMPTY;
        this.artistImageUri = Uri.EMPTY;
    }

    public Artist(Cursor cursor) {
        type = 3L;
        this.defaultArtUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        this.artistId = -1;
        this.artistBiographyUri = Uri.EMPTY;
        this.artistImageUri = Uri.EMPTY;
        // Columns are looked up by name, so the cursor must project artist, _id, number_of_tracks
        // and number_of_albums.
        this.artistName = cursor.getString(cursor.getColumnIndex("artist"));
        setArtistId(cursor.getLong(cursor.getColumnIndex("_id")));
        this.trackCount = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("number_of_tracks")));
        this.albumCount = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("number_of_albums")));
    }

    @Override
    public long getId() {
        return this.artistId;
    }

    @Override
    public Bitmap loadArtwork(Context context) {
        // Until fetchMetadata or setArtistImageUri changes it, this loads from Uri.EMPTY.
        return ImageUtilsKt.loadBitmap(this.artistImageUri, context);
    }

    @Override
    public MediaMetadataCompat.Builder configureMetadata(MediaMetadataCompat.Builder builder) {
        builder.putString("android.media.metadata.DISPLAY_TITLE", this.artistName);
        // A null trackCount writes 0; the album count is not put into the metadata.
        builder.putLong("android.media.metadata.NUM_TRACKS", this.trackCount != null ? this.trackCount.intValue() : 0);
        return builder;
    }

    public void setArtistId(long id) {
        this.artistId = id;
    }

    public final void setArtistImageUri(Uri artistImageUri) {
        this.artistImageUri = artistImageUri;
    }

    @Override
    public void showArtwork(ImageView target) {
        ImageUtilsKt.loadImage(this.artistImageUri, target, R.drawable.placeholder_artist);
    }

    @Override
    public void attachContext(Context context) {
        context.startActivity(new Intent(context, ArtistActivity.class).putExtra("artist_id", getId()));
    }

    @Override
    public long getAudioType() {
        return this.type;
    }

    // Reads the stored image and biography; if neither is stored yet, asks the metadata service to fetch them
    public final void fetchMetadata(Context context) {
        // The placeholder names "unknown" and "<unknown>" skip the lookup and leave both URIs as
        // they were; a null name is not equal to either, so it goes on to the lookup.
        if (!(Intrinsics.areEqual(this.artistName, "unknown") || Intrinsics.areEqual(this.artistName, "<unknown>"))) {
            this.artistImageUri = MetadataStore.INSTANCE.getMetadataFileUri(context, getId(), "artist_image");
            this.artistBiographyUri = MetadataStore.INSTANCE.getMetadataFileUri(context, getId(), "artist_biography");
            // The service starts only when both are empty: an artist with a stored biography but
            // no stored image gets no fetch at all.
            if (Intrinsics.areEqual(this.artistImageUri, Uri.EMPTY) && Intrinsics.areEqual(this.artistBiographyUri, Uri.EMPTY)) {
                context.startService(new Intent(context, ArtistMetadataService.class).putExtra("artist_name", this.artistName).putExtra("artist_id", getId()));
            }
        }
    }

    public final String getArtistName() {
        return this.artistName;
    }

    public final List<Song> getTracks(Context context) {
        List<Song> tracks = new ArrayList();
        // This follows the same pattern as the album query: it runs on the calling thread, binds
        // artist_id, orders by title_key, returns an empty list for no rows and closes the cursor
        // after reading.
        Cursor cursor = ContentResolverCompat.query(context.getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist_id = ?", new String[]{String.valueOf(getId())}, "title_key", null);
        if (cursor.moveToFirst()) {
            do {
                tracks.add(new Song(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tracks;
    }

    public final Integer getTrackCount() {
        return this.trackCount;
    }

    public final Integer getAlbumCount() {
        return this.albumCount;
    }

    public final Uri getArtistBiographyUri() {
        return this.artistBiographyUri;
    }

}
