package com.mivorio.dev798759.app1026934;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from the current theme, for the player controls. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The resource id that a theme attribute points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** A copy of the context's theme with the given style applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getForegroundColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** textColorSecondary when the theme sets it, else the active colour at half alpha. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        int half = (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
        return color(theme, android.R.attr.textColorSecondary, half);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
