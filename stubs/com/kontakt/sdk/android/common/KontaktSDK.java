package com.kontakt.sdk.android.common;

import android.content.Context;

/** Stand-in for the Kontakt beacon SDK (beacons and Bluetooth are a device): nothing to set up. */
public class KontaktSDK {

    public static void initialize(Context context) {
    }
}
