/*
 * Reads the player type stored by name in the default shared preferences, falling back to STREAM.
 */
package fr.norvivan.sihrg;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player preferences, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /** The stored player type; STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String name = preferences.getString(PLAYER_TYPE, null);
        if (name != null) {
            try {
                // valueOf needs the exact constant name, so a stored name that differs in case or
                // matches no constant ends in the catch.
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown name: fall back to the default.
            }
        }
        return PlayerType.STREAM;
    }
}
