package com.mivorio.dev798759.app1026934;

import android.content.Context;

/** The app's name and accent colour, as used in share texts. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name; the accent colour is not used, since share texts are plain text. */
    public static String getName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
