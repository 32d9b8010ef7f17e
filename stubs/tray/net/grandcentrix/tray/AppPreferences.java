// Stand-in for Tray's AppPreferences (net.grandcentrix.tray), which no registry here serves: only
// the members that the app calls, handing on to Android's SharedPreferences.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps values in SharedPreferences rather than Tray's ContentProvider store, so getString on an
 * int-stored key throws ClassCastException, unlike Tray.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean put(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean clear() {
        return preferences.edit().clear().commit();
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }
}
