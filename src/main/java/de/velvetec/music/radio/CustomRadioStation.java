package de.velvetec.music.radio;

import android.net.Uri;

/**
 * A station added by hand; it is never equal to anything, itself included, so lookups by equals
 * never match it.
 */
public final class CustomRadioStation extends RadioStation {

    @Override
    public boolean equals(Object other) {
        return false;
    }

    public CustomRadioStation(String title, String description, Uri streamUri, Uri artworkUri) {
        // The id is -1 because the station has no database row. The parent takes the artwork
        // before the stream.
        super(title, description, artworkUri, streamUri, -1);
    }

}
