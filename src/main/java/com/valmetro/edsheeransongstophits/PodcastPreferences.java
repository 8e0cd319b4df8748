/*
 * Reads the player type from the default shared preferences, under the key player_type.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException unless the stored string is the exact name of a
        // PlayerType constant, so whatever writes this key must store name().
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
