/*
 * Wraps theme lookups that need a TypedValue or TypedArray. Colours are read through a one-entry
 * TypedArray that is always recycled, and style ids through resolveAttribute. getTheme builds a
 * fresh theme from a style id, so the primary and accent getters can read a style other than the
 * context's own.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and themes from theme attributes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme gives, or -1 when the theme does not set it. */
    public static int resolveColor(final Context context, final int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    /** The theme (style) id an attribute of the context's theme refers to, or 0 when it is not set. */
    public static int resolveThemeId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references, so resourceId names the final style
        // rather than an intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getTheme(final Context context, final int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any already present in the new theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryColor(final Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    public static int getAccentColor(final Resources.Theme theme, final int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(final Resources.Theme theme, final int attr, final int fallback) {
        // The one-element attribute array means the colour is always read at index 0.
        final TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // recycle runs after getColor has read the value and also when getColor throws, so the
            // array is never leaked.
            values.recycle();
        }
    }
}
