/*
 * Runs on the IntentService worker thread: it asks InstanceID for a token for the sender id held
 * in resources and stores the token and a sent flag in the default shared preferences. It then
 * broadcasts REGISTRATION_COMPLETE locally, after a failure as well as after a success.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jalmevia.mountainhousehighschoolmhhsconnect.R;
import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.SFPreferences;

/**
 * Registers the app for push messages and keeps the token where updateapid: reads it, then tells
 * the app that the registration is complete.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // getToken blocks on the network, which onHandleIntent allows because it runs off the
            // main thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);

            sharedPreferences.edit()
                    .putString(SFPreferences.GCM_TOKEN, token)
                    .putBoolean(SFPreferences.SENT_TOKEN_TO_SERVER, true)
                    .apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // On failure the stored token is left as it was and only the flag turns false, so
            // readers of the preferences can tell the two outcomes apart.
            sharedPreferences.edit().putBoolean(SFPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        // Sent in both cases, so a receiver waiting for registration also hears back after a
        // failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SFPreferences.REGISTRATION_COMPLETE));
    }
}
