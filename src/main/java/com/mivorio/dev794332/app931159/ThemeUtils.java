package com.mivorio.dev794332.app931159;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours and styles read from the theme. */
public class ThemeUtils {

    /**
     * Returned by resolveColor when the attribute is unset or is not a colour, and by
     * getForegroundColor when the theme has no text colour.
     */
    static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /** The resource a theme attribute refers to (e.g. the toolbar style), or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id is that of the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour of a theme attribute, or DEFAULT_COLOR. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The type check turns away a value such as a colour state list or a drawable, whose data
        // is not a colour.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return DEFAULT_COLOR;
    }

    /** A theme made of the given style alone. */
    public static Resources.Theme createTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The text colour of the theme, for active controls. */
    public static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The dimmed text colour of the theme, for inactive indicators; activeColor when it has none. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // Unlike resolveColor, this also accepts a colour state list and takes its default colour.
        int color = a.getColor(0, defaultColor);
        // The array goes back to a shared pool, so the colour is read first and the array is not
        // touched afterwards.
        a.recycle();
        return color;
    }
}
