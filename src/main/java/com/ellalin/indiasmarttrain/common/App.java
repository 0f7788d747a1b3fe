/*
 * Application subclass that stores itself in a static field when the process starts, so App.get()
 * can reach it, and opens the default shared preferences used by the typed setters and getters
 * below. get() returns null until onCreate has run, and the setters and getPrefBool rely on
 * onCreate having set the preferences first.
 */
package com.ellalin.indiasmarttrain.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application {
    private static App sInstance;
    private SharedPreferences mPreferences;

    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.HooLog(this.getClass(), "onCreate", null);
        // instance
        sInstance = this;

        // preference ---------------------------------------------------------------------------
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Each setter writes one key and commits synchronously; the boolean that commit returns is
     * dropped, so a failed write goes unnoticed here.
     */
    public void setPrefBool(String name, boolean isStation) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean(name, isStation);
        edit.commit();
    }

    public void setPrefStr(String name, String value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putString(name, value);
        edit.commit();
    }

    public void setPrefInt(String name, int value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(name, value);
        edit.commit();
    }

    public boolean getPrefBool(String name, boolean defValues) {
        return mPreferences.getBoolean(name, defValues);
    }

    /**
     * Unlike the other accessors, builds the preferences itself if onCreate has not set them yet.
     */
    public SharedPreferences getPref() {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return mPreferences;
    }
}
