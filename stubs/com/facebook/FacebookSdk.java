package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK (a sign-in service, not rebuilt): nothing to set up. */
public class FacebookSdk {

    /**
     * Empty here, unlike the Facebook SDK, which sets itself up.
     */
    public static void sdkInitialize(Context context) {
    }
}
