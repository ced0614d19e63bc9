/*
 * Wraps a Station's name, genre and id as a search suggestion that can be written to a Parcel.
 * Companion.fromStation builds one from any Station, and getBody supplies the name as the
 * suggestion text. writeToParcel, the Parcel constructor and CREATOR together let Android rebuild
 * the object from a Parcel.
 */
package de.velvetec.music.radio;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import de.velvetec.music.api.Station;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StationSuggestion extends Station implements Parcelable, SearchSuggestion {

    public static final Companion companion = new Companion(null);

    /**
     * CREATOR is the static field Android looks up to turn a Parcel back into instances and to
     * size arrays of them.
     */
    public static final Creator<StationSuggestion> CREATOR = new Creator<StationSuggestion>() {
        @Override
        public StationSuggestion createFromParcel(Parcel source) {
            return new StationSuggestion(source);
        }

        @Override
        public StationSuggestion[] newArray(int size) {
            return new StationSuggestion[size];
        }

    };

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final StationSuggestion fromStation(Station station) {
            // Copies only name, genre and id; any extra data on a subclass such as an image path is lost.
            return new StationSuggestion(station.getName(), station.getGenre(), station.getId());
        }

    }

    public StationSuggestion(String name, String genre, long id) {
        super(name, genre, id);
    }

    @Override
    public String getBody() {
        return getName();
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order of name, then genre, then id must match the read order in the Parcel
        // constructor, or the fields come back swapped.
        parcel.writeString(getName());
        parcel.writeString(getGenre());
        parcel.writeLong(getId());
    }

    public StationSuggestion(Parcel source) {
        // Java evaluates the arguments left to right, so the first readString yields the name, the
        // second the genre, and readLong the id.
        this(source.readString(), source.readString(), source.readLong());
    }

}
