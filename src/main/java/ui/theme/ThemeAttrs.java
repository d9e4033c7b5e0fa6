/*
 * Static helpers that read values from styled attribute arrays for the current context. Resource
 * references go through AppCompatResources first, and each resolver falls back to the array's own
 * getter when no resource id is set or AppCompat returns null. The font-scale checks compare the
 * configuration's fontScale with fixed thresholds.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class ThemeAttrs {
    /**
     * Returns index when the array holds a value there, else fallback; for example, an unset index
     * 3 with fallback 5 yields 5.
     */
    static int getIndexWithValue(TypedArray typedArray, int index, int fallback) {
        return typedArray.hasValue(index) ? index : fallback;
    }

    /**
     * True from fontScale 1.3 upward, so 1.15 gives false and 1.3 gives true.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * True only at a fontScale of 2.0 or more.
     */
    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }

    /**
     * Returns null when the attribute is unset or holds no resource id (id 0).
     */
    public static FontFamily getFontFamily(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int fontId = typedArray.getResourceId(index, 0);
            if (fontId != 0) {
                return new FontFamily(context, fontId);
            }
        }
        return null;
    }

    // A value that refers to a theme attribute is resolved against the context's theme
    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue tv = new TypedValue();
        // For a theme reference, tv.data holds the referenced attribute id, which is looked up in
        // the theme; defaultValue is returned if the theme does not define it.
        if (typedArray.getValue(index, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{tv.data});
            int size = a.getDimensionPixelSize(0, defaultValue);
            // The temporary styled array is recycled before returning, as styled arrays must be
            // released after use.
            a.recycle();
            return size;
        } else {
            return typedArray.getDimensionPixelSize(index, defaultValue);
        }
    }

    /**
     * A non-zero resource id is loaded through AppCompatResources; when the id is 0, the attribute
     * is unset, or the load yields null, the array's own getDrawable decides.
     */
    public static Drawable resolveDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Same fallback order as resolveColorStateList, but for a TintTypedArray indexed by attrId.
     */
    public static ColorStateList resolveAppCompatColorStateList(Context context, TintTypedArray a, int attrId) {
        if (a.hasValue(attrId)) {
            int resourceId = a.getResourceId(attrId, 0);
            if (resourceId != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return a.getColorStateList(attrId);
    }

    /**
     * AppCompat loading is tried first for a non-zero resource id; otherwise the array's own
     * getColorStateList result is returned.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }


}
