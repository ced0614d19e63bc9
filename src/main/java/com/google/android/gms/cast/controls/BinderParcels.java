package com.google.android.gms.cast.controls;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers of the binder classes in this package. A parcelable is written behind an int
 * flag (0 = null, 1 = present) and read back the same way.
 */
public final class BinderParcels {
    private BinderParcels() {
    }

    /**
     * Must mirror write: the flag int comes first, and 0 returns null without calling the creator.
     */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    /** Writes an argument. */
    public static void writeParcelable(Parcel parcel, Parcelable value) {
        write(parcel, value, 0);
    }

    /** Writes a return value (PARCELABLE_WRITE_RETURN_VALUE, so e.g. a bitmap may be freed after). */
    public static void writeReturnValue(Parcel parcel, Parcelable value) {
        write(parcel, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static void writeInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder, so the reader gets null back from
        // readStrongBinder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    private static void write(Parcel parcel, Parcelable value, int flags) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
        }
    }
}
