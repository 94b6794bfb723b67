/*
 * Wraps the app's default SharedPreferences so subclasses can store and read string, boolean and
 * int values by key. Each put uses its own editor and commits synchronously before it returns.
 */
package kr.co.dralevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BasePreferenceUtil {
    private SharedPreferences _sharedPreferences;

    protected BasePreferenceUtil(Context context) {
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit() writes the value on the calling thread before this method returns.
     */
    protected void put( String key, String val ) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Returns null when the key has never been stored. Reading a key that was stored as another
     * type throws ClassCastException.
     */
    protected String get( String key ) {
        return _sharedPreferences.getString(key, null);
    }

    protected void put( String key, boolean val ) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    protected boolean get( String key, boolean defaultValue ) {
        return _sharedPreferences.getBoolean(key, defaultValue);
    }

    protected void put( String key, int val ) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putInt( key, val);
        editor.commit();
    }

    protected int get( String key, int defaultValue ) {
        return _sharedPreferences.getInt(key, defaultValue);
    }
}
