package adid.aidl;

import android.os.Parcel;

/**
 * Booleans as AIDL writes them: an int, 1 for true and 0 for false.
 */
public final class ParcelBooleans {
    private ParcelBooleans() {}

    public static boolean read(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void write(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
