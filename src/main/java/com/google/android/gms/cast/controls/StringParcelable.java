/*
 * Wraps one nullable string as a safe-parcelable. The string is written as field 2 inside an
 * object header and read back by StringParcelableCreator. Equality and hash code depend on the
 * string alone.
 */
package com.google.android.gms.cast.controls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

public final class StringParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringParcelable> CREATOR = new StringParcelableCreator();
    private String value;

    public StringParcelable() {
        this(null);
    }

    StringParcelable(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StringParcelable)) {
            return false;
        }
        // Objects.equal lets two null values compare equal.
        return Objects.equal(this.value, ((StringParcelable) obj).value);
    }

    @Override
    public final int hashCode() {
        // This hashes a one-element array: a null value gives 31, and any other value gives 31
        // plus the string's hash.
        return Arrays.hashCode(new Object[]{this.value});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull set to false, a null value writes no field, and the reader then leaves
        // the value null.
        SafeParcelWriter.writeString(parcel, 2, this.value, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
