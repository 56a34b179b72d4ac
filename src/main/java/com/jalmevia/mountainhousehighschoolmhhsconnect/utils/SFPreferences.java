/*
 * Stores and reads the device token and network id as strings in one private SharedPreferences
 * file named by KEY_PREFERENCE_STORE_NAME.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SFPreferences {
    /**
     * Public key names for callers; none of the methods here read them.
     */
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    public static final String GCM_TOKEN = "GCM_TOKEN";
    private static final String KEY_PREFERENCE_STORE_NAME = "com.jalmevia.mountainhousehighschoolmhhsconnect.preferences.";
    private static final String KEY_DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String KEY_NID = "NID";

    /**
     * apply updates the in-memory store at once and writes to disk in the background, so a
     * following getDeviceToken already sees the new value.
     */
    public static void setDeviceToken(Context context, String deviceToken) {
        SharedPreferences.Editor spEdit = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)
                .edit();

        spEdit.putString(KEY_DEVICE_TOKEN, deviceToken);
        spEdit.apply();
    }

    /**
     * Returns null until a token has been stored.
     */
    public static String getDeviceToken(Context context) {
        return context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)
                .getString(KEY_DEVICE_TOKEN, null);
    }

    public static void setNID(Context context, String nID) {
        SharedPreferences.Editor spEdit = context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)
                .edit();

        spEdit.putString(KEY_NID, nID);
        spEdit.apply();
    }

    /**
     * Returns null until setNID has stored a value.
     */
    public static String getNID(Context context) {
        return context.getSharedPreferences(KEY_PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)
                .getString(KEY_NID, null);
    }
}
