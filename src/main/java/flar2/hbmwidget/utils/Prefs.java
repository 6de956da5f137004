/*
 * Static wrappers over the app's default SharedPreferences, used as the shared settings store by
 * the other classes. Both fields are set when the class first loads, from the AppContext
 * singleton, so that singleton must already hold a context before the first Prefs call.
 */
package flar2.hbmwidget.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    private static Context context = AppContext.getInstance().getContext();
    private static SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);

    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * that follows already sees the new value.
     */
    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as false here, 0 for getInt and getLong, and null for getString; use
     * contains to tell a stored default from an absent key.
     */
    public static Boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public static boolean contains(String key) {
        return preferences.contains(key);
    }

}
