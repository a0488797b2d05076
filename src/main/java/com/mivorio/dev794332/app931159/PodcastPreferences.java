package com.mivorio.dev794332.app931159;

import android.content.Context;

/** Player preferences of the audio screens. */
public final class PodcastPreferences {
    /**
     * Only static methods, so it is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** There is no player setting, so every screen streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
