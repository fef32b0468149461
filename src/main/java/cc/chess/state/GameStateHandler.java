/*
 * Persists the saved game between sessions in the app's default shared preferences. A one-player
 * game is stored as a PGN string plus its level, and a two-player game as a PGN string alone. The
 * save and clear methods write through an editor and commit. Readers return null when nothing is
 * stored, and a game counts as ongoing exactly when its PGN key holds a value.
 */
package cc.chess.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GameStateHandler {
    private static final String ONE_PLAYER_PGN = "one_pgn";
    private static final String ONE_PLAYER_STATE = "one_state";
    private static final String TWO_PLAYER_PGN = "two_pgn";
    private Context context;
    /**
     * Fetched by getDefaultSharedPrefs on first use and then reused, so the context must be usable
     * by the time any save or read runs.
     */
    private SharedPreferences defaultSharedPreferences;

    public GameStateHandler(Context context){
        this.context=context;
    }

    private SharedPreferences getDefaultSharedPrefs(){
        if (defaultSharedPreferences==null)
            defaultSharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences;
    }

    /**
     * The PGN and the level go into one editor and one commit, so they are stored together; a null
     * pgn removes that key, which makes ongoingOnePlayerGame report false.
     */
    public void saveGameStateOnePlayer(String level, String pgn) {
        SharedPreferences sharedPreferences = getDefaultSharedPrefs();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ONE_PLAYER_PGN,pgn);
        editor.putString(ONE_PLAYER_STATE,level);
        editor.commit();
    }

    public void saveGameStateTwoPlayer(String pgn) {
        SharedPreferences sharedPreferences = getDefaultSharedPrefs();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TWO_PLAYER_PGN,pgn);
        editor.commit();
    }

    public void clearOnePlayerState() {
        SharedPreferences sharedPreferences = getDefaultSharedPrefs();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(ONE_PLAYER_PGN);
        editor.remove(ONE_PLAYER_STATE);
        editor.commit();
    }


    public void clearTwoPlayerState() {
        SharedPreferences sharedPreferences = getDefaultSharedPrefs();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(TWO_PLAYER_PGN);
        editor.commit();
    }

    public String getPGNOnePlayer() {
        return getDefaultSharedPrefs().getString(ONE_PLAYER_PGN, null);
    }

    public String getPGNTwoPlayer() {
        return getDefaultSharedPrefs().getString(TWO_PLAYER_PGN, null);
    }

    public boolean ongoingOnePlayerGame(){
        return getDefaultSharedPrefs().getString(ONE_PLAYER_PGN, null)!=null;
    }

    public boolean ongoingTwoPlayerGame(){
        return getDefaultSharedPrefs().getString(TWO_PLAYER_PGN, null)!=null;
    }

    /**
     * Falls back to "?" when no level was saved, then upper-cases the result, so a stored "monkey"
     * comes back as "MONKEY".
     */
    public String getOnePlayerLastLevel() {
        String lastLevel=getDefaultSharedPrefs().getString(ONE_PLAYER_STATE, null);
        if (lastLevel==null)
            lastLevel="?";
        return lastLevel.toUpperCase();
    }
}
