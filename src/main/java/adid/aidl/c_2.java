package adid.aidl;

import android.os.Parcel;

/**
 * Booleans as AIDL writes them: an int, 1 for true and 0 for false.
 */
public final class c_2 {
    private c_2() {}

    public static boolean b(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void a(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
