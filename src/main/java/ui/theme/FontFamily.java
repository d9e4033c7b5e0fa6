/*
 * Loads a font resource once through ResourcesCompat.getFont and keeps the resulting Typeface for
 * callers to read.
 */
package ui.theme;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * The typeface of a font resource.
 */
public class FontFamily {
    public final Typeface typeface;

    public FontFamily(Context context, int fontId) {
        typeface = ResourcesCompat.getFont(context, fontId);
    }
}
