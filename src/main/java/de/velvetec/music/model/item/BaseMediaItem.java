package de.velvetec.music.model.item;

import android.support.v4.media.MediaMetadataCompat;
import android.widget.ImageView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import de.velvetec.music.model.ArtworkSource;
import de.velvetec.music.model.MetadataProvider;

/**
 * Base of media items: artwork and metadata come from the interface defaults, plus a lazily
 * created map of extras.
 */
public abstract class BaseMediaItem implements ArtworkSource, MetadataProvider {
    public BaseMediaItem()
    {
    }

    /**
     * Stays null until the first putExtra2 call, so items that have no extras never allocate a
     * map.
     */
    private HashMap<String, Object> extras;


    public abstract long getAudioType();

    /**
     * Returns null rather than false when no extra was ever stored.
     */
    public final Boolean hasExtra(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        HashMap<String,Object> hashMap = extras;
        return hashMap != null ? Boolean.valueOf(hashMap.containsKey(key)) : null;
    }

    @Override
	public void showArtwork(ImageView target)  {
        Intrinsics.checkParameterIsNotNull(target, "target");

       ArtworkDefaults.showArtwork((ArtworkSource) this, target);
    }

    /**
     * Creates the map on first use; a later put with the same key replaces the earlier value.
     */
    public final void putExtra2(String key, Object data) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(data, "data");

        if (extras == null) {
            extras = new HashMap<>();
        }
        HashMap<String, Object> hashMap = extras;
        if (hashMap == null) {
            Intrinsics.throwNpe();
        }
        hashMap.put(key, data);
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        return MetadataDefaults.buildMetadata(this);
    }

    /**
     * Returns null both when the key is absent and when no extras exist.
     */
    public final Object  getExtra(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        HashMap<String, Object> hashMap = extras;
        if (hashMap != null) {
            HashMap<String, Object> hashMap2 = extras;
            if (hashMap2 == null) {
                Intrinsics.throwNpe();
            }
            if (hashMap2.containsKey(key)) {
                HashMap<String, Object> hashMap3 = extras;
                if (hashMap3 == null) {
                    Intrinsics.throwNpe();
                }
                return hashMap3.get(key);
            }
        }
        return null;
    }
}
