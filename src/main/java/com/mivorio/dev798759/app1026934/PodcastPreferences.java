package com.mivorio.dev798759.app1026934;

import android.content.Context;
import android.preference.PreferenceManager;

/** Stored playback preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PlayerType", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
