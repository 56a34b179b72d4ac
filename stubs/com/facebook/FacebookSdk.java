package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK (a sign-in service, not rebuilt): keeps the app's context. */
public class FacebookSdk {

    private static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
