package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen. Its one setting, the player type, says whether an episode that is
 * not yet downloaded is streamed or downloaded first. The value lives in the default shared
 * preferences, where the podcast screens read it on every start.
 */
public class PodcastPreferences extends PreferenceActivity {
    /**
     * Shows the settings from res/xml/podcast_preferences.xml.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * Returns the player type the user chose.
     *
     * @param context a context of the app.
     * @return the chosen player type, STREAM until one is chosen.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                      .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }

    /**
     * Key of the player type; podcast_preferences.xml uses the same key.
     */
    static final String PLAYER_TYPE_KEY = "player_type";
}
