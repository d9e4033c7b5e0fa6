/*
 * Rebuilds a ThreeStrings from a parcel written by ThreeStrings.writeToParcel, matching each value
 * by its field id rather than by its position.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ThreeStringsCreator implements Parcelable.Creator<ThreeStrings> {
    @Override
    public ThreeStrings createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        String third = null;
        // Fields are read in whatever order they appear, up to the end offset taken from the
        // object header. An id that never appears keeps its null default.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    first = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    third = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Ids other than 1 to 3 are skipped using the size recorded in their header,
                    // so a parcel that carries extra fields still reads.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws unless reading stopped exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ThreeStrings(first, second, third);
    }

    @Override
    public ThreeStrings[] newArray(int size) {
        return new ThreeStrings[size];
    }
}
