/*
 * Carries three strings across a Parcel in the SafeParcelable layout, where each value is tagged
 * with a field id (1 to 3). ThreeStringsCreator reads the same ids back to rebuild the object.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable holder for three string values, written as fields 1 to 3.
 */
public final class ThreeStrings extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ThreeStrings> CREATOR =
            new ThreeStringsCreator();

    public final String first;
    public final String second;
    public final String third;

    public ThreeStrings(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // The final false omits a null string from the parcel instead of writing a null marker.
        // The reader then leaves that field at its null default.
        SafeParcelWriter.writeString(dest, 1, first, false);
        SafeParcelWriter.writeString(dest, 2, second, false);
        SafeParcelWriter.writeString(dest, 3, third, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
