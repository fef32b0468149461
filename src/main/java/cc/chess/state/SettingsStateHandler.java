/*
 * Reads and writes the one-player setup in the SharedPreferences passed in: the chosen side as an
 * int and the level as a string. Private helpers wrap each editor call and each read, and
 * saveState and clearState put both keys into a single commit.
 */
package cc.chess.state;

import android.content.SharedPreferences;

import cc.chess.util.Constants;

public class  SettingsStateHandler {
    public static final String SETTING_ONE_PLAYER_LEVEL = "onePlayerLevel";
    public static final String SETTING_ONE_PLAYER_COLOR= "onePlayerColor";
    /**
     * Supplied by the caller; every read and write goes through it.
     */
    private SharedPreferences settings;

    public SettingsStateHandler(SharedPreferences sharedPreferences){
        this.settings = sharedPreferences;
    }

    public void saveState(int playerSide,String selectedLevel){
        SharedPreferences.Editor editor = settings.edit();
        putInt(SETTING_ONE_PLAYER_COLOR, playerSide, editor);
        putString(SETTING_ONE_PLAYER_LEVEL, selectedLevel, editor);
        editor.commit();
    }

    /**
     * After this both getters return their defaults, "monkey" and Constants.WHITE (1).
     */
    public void clearState(){
        SharedPreferences.Editor editor = settings.edit();
        removeKey(SETTING_ONE_PLAYER_COLOR, editor);
        removeKey(SETTING_ONE_PLAYER_LEVEL, editor);
        editor.commit();
    }

    private void removeKey(String k, SharedPreferences.Editor editor){
        editor.remove(k);
    }

    public String getOnePlayerLevel() {
        return getString(SETTING_ONE_PLAYER_LEVEL,"monkey");
    }

    public int getOnePlayerColor() {
        return getInt(SETTING_ONE_PLAYER_COLOR,Constants.WHITE);
    }

    private void putString(String k,String v,SharedPreferences.Editor editor){
        editor.putString(k,v);
    }

    private void putInt(String k,int v,SharedPreferences.Editor editor){
        editor.putInt(k,v);
    }

    private String getString(String k,String defaultv){
        return  settings.getString(k,defaultv);
    }

    private int getInt(String k,int defaultv){
        return  settings.getInt(k,defaultv);
    }
}
