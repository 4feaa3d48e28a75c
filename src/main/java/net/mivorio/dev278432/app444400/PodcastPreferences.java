/*
 * Static read of the stream-or-download choice from the default shared preferences.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback preferences.
 */
public class PodcastPreferences {

    /**
     * Whether music is streamed or downloaded first: a PlayerType name in the default preferences
     * under "player_type", STREAM while unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that matches no PlayerType name makes valueOf throw
        // IllegalArgumentException. A missing value gives STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
