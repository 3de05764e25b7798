/*
 * Wraps one named, app-private SharedPreferences file with typed getters and setters. Each write
 * commits synchronously, so the value is on disk before the call returns. Subclasses such as
 * DbDevice pick the file by name and build on these accessors.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private SharedPreferences sharedpreferences;

    public PreferenceUtil(Context context, String preferenceName) {
        // MODE_PRIVATE limits the file to this app, and the same name always opens the same file.
        this.sharedpreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public void clearPref() {
        // commit blocks the calling thread until the write is done, and its success flag is
        // ignored.
        sharedpreferences.edit().clear().commit();
    }
    public void removePropertie(String key) {
        sharedpreferences.edit().remove(key).commit();
    }

    /**
     * The single-argument getters use fixed defaults: null for strings, -1 for numbers and false
     * for booleans.
     */
    public String getString(String key) {
        return sharedpreferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return sharedpreferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Each setter opens its own editor, so several values set in a row are written as separate
        // commits.
        editor.putString(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        // A stored -1 can't be told apart from a missing key here; use the two-argument form when
        // -1 is a meaningful value.
        return sharedpreferences.getInt(key, -1);
    }

    public int getInt(String key, int defaultValue) {
        return sharedpreferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        return sharedpreferences.getLong(key, -1);
    }

    public long getLong(String key, long defaultValue) {
        return sharedpreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public float getFloat(String key) {
        return sharedpreferences.getFloat(key, -1);
    }

    public float getFloat(String key, float defaultValue) {
        return sharedpreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return sharedpreferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedpreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


}
