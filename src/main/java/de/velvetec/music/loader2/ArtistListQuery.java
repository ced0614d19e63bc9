/*
 * Loads artists with a caller-supplied MediaStore query and pairs them with stored images from a
 * second metadata query, which is fixed to type = 'artist_image'. DualCursorTask hands both
 * cursors to combine. Combine keeps only artists that have albums and maps each metadata row's
 * media_id to a file URI built from its path. It then attaches a matching image to each named
 * artist, or starts ArtistMetadataService for a named artist that has none. The combined list is
 * the query's result.
 */
package de.velvetec.music.loader2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.velvetec.music.loader.ContextLoader;
import de.velvetec.music.media.Artist;
import de.velvetec.music.lastfm.ArtistMetadataService;

import kotlin.jvm.internal.Intrinsics;

public final class ArtistListQuery extends DualCursorTask<Artist> {

    private final Uri uri;

    private final String[] projection;

    private final String selection;

    private final String[] selectionArgs;

    private final String sortOrder;

    private final String typeSelection;

    private final String[] typeArgs;

    public ArtistListQuery(
            final ContextLoader<List<Artist>> liveData,
            final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder) {
        super(liveData);
        Intrinsics.checkParameterIsNotNull(liveData, "liveData");
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        // The metadata filter ignores the constructor arguments; only the main query is chosen by
        // the caller.
        this.typeSelection = "type = ?";
        this.typeArgs = new String[]{"artist_image"};
    }

    @Override
    public String getMetadataSelection() {
        return typeSelection;
    }

    @Override
    public List<Artist> combine(final Cursor mainCursor, final Cursor metadataCursor) {
        Intrinsics.checkParameterIsNotNull(mainCursor, "mainCursor");
        List<Artist> list = new ArrayList<>();
        if (mainCursor.moveToFirst()) {
            do {
                // Rows with zero albums are dropped, so album counts 3, 0 and 1 give a list of two
                // artists.
                if (mainCursor.getLong(mainCursor.getColumnIndex("number_of_albums")) > 0)
                    list.add(new Artist(mainCursor));
            } while (mainCursor.moveToNext());

            // Image matching and metadata fetching run only when mainCursor has at least one row;
            // an artist without a stored image (all of them on a fresh install) gets a lookup.
            final HashMap<Long, Uri> imageUris = new HashMap<>();
            // A null or empty metadata cursor leaves the map empty, so every named artist then
            // gets a service start.
            if (metadataCursor != null && metadataCursor.moveToFirst()) {
                do {
                    long mediaId = metadataCursor.getLong(metadataCursor.getColumnIndex("media_id"));
                    Uri uri = Uri.parse(
                            "file://" + metadataCursor.getString(
                                    metadataCursor.getColumnIndex("path")
                            )
                    );
                    // When several rows share a media_id, only the last one read is kept.
                    imageUris.put(mediaId, uri);
                } while (metadataCursor.moveToNext());
            }

            for (Artist artist : list) {
                // Both placeholder names are matched exactly and case-sensitively, and such
                // artists get neither an image nor a lookup.
                if (!Intrinsics.areEqual(artist.getArtistName(), "unknown")
                        && !Intrinsics.areEqual(artist.getArtistName(), "<unknown>")) {
                    Uri uri = imageUris.get(artist.getId());
                    // A mapped Uri.EMPTY counts as missing, the same as having no entry.
                    if (uri == null || Intrinsics.areEqual(uri, Uri.EMPTY)) {
                        ContextLoader<List<Artist>> loader = getLiveDataRef().get();
                        Context context = null;
                        if (loader != null) {
                            WeakReference<Context> contextWeakReference = loader.getContextRef();
                            if (contextWeakReference != null) {
                                context = contextWeakReference.get();
                            }
                        }
                        // A cleared loader or Context aborts combine partway through with a
                        // NullPointerException. Artists earlier in the list may by then already
                        // have images set or lookups started.
                        if (context == null) {
                            Intrinsics.throwNpe();
                        }
                        // Each call of combine repeats this for every artist that still lacks an
                        // image, passing its name and id as extras.
                        context.startService(
                                new Intent(context, ArtistMetadataService.class)
                                        .putExtra("artist_name", artist.getArtistName())
                                        .putExtra("artist_id", artist.getId())
                        );
                    } else {
                        artist.setArtistImageUri(uri);
                    }
                }
            }
        }
        // An empty main cursor yields an empty list without reading the metadata cursor.
        return list;
    }

    @Override
    public String[] getMetadataSelectionArgs() {
        return typeArgs;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public String getSelection() {
        return selection;
    }

    @Override
    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public String getSortOrder() {
        return sortOrder;
    }
}
