package com.taltezo.songs.famsdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme, and the text colours of a theme
 * overlay such as the one R.attr.toolbar_theme names.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour of a colour attribute, 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource id a reference attribute points at, 0 when the theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final target; an unresolved
        // attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the theme resource laid over the context's theme. */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, or opaque black when the theme has none.
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or the primary colour when it has none. */
    public static int getSecondaryColor(Context themed, int primary) {
        return getColor(themed, android.R.attr.textColorSecondary, primary);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, defaultColor);
        // The colour is read before recycle, because a recycled TypedArray must not be read again.
        values.recycle();
        return color;
    }
}
