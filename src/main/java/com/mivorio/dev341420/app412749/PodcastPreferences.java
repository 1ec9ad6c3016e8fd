/*
 * Reads the player type, stored as a PlayerType name under "player_type" in the default shared
 * preferences.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when nothing is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        // A stored string that names no PlayerType makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
