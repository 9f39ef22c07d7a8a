/*
 * Holds the SDK's static configuration: two values copied from the settings JSON, and a private
 * SharedPreferences file used as a key-value store. init must run before the store works. Until
 * then db is null, every getDB returns its default and every putDB is dropped. Facade calls init
 * from onCreate and keeps the unique id here.
 */
package com.h.a.z.u.df;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Settings read by Facade.onCreate, and the app's key-value store. A value put reads back at once;
 * saveDB writes the store through to disk.
 */
public class PluginConfig {
    public static final String GOOGLE_MARKET = "market://";
    public static final String GOOGLE_MARKET_HTTPS = "https://play.google.com/store/apps/";
    public static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";
    /**
     * Thirty seconds, in milliseconds.
     */
    public static final long LOAD_TIME_OUT = 30 * 1000;

    public static String CONF_APPID = null;
    public static String CLOUD_API_URL = null;

    private static SharedPreferences db = null;

    public static void init(Context context, JSONObject settings) {
        // A missing key leaves the field null, since null is the fallback.
        CONF_APPID = settings.optString("appid", null);
        CLOUD_API_URL = settings.optString("cloud_api_url", null);
        // The file name is fixed, so calling init again opens the same preferences and keeps the
        // stored values.
        db = context.getSharedPreferences(".SDK.PLUGIN", Context.MODE_PRIVATE);
    }

    public static boolean hasInit() {
        return db != null;
    }

    public static String getDB(String key, String defaultValue) {
        return db == null ? defaultValue : db.getString(key, defaultValue);
    }

    public static long getDB(String key, long defaultValue) {
        return db == null ? defaultValue : db.getLong(key, defaultValue);
    }

    public static boolean getDB(String key, boolean defaultValue) {
        return db == null ? defaultValue : db.getBoolean(key, defaultValue);
    }

    public static void putDB(String key, String value) {
        if (db != null) {
            // apply changes the in-memory preferences at once and writes them to disk in the
            // background.
            db.edit().putString(key, value).apply();
        }
    }

    public static void putDB(String key, long value) {
        if (db != null) {
            db.edit().putLong(key, value).apply();
        }
    }

    public static void putDB(String key, boolean value) {
        if (db != null) {
            db.edit().putBoolean(key, value).apply();
        }
    }

    public static void saveDB() {
        if (db != null) {
            db.edit().commit();
        }
    }
}
