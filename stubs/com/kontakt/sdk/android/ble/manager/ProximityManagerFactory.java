package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

/** Stand-in for the Kontakt beacon SDK: makes proximity managers. */
public class ProximityManagerFactory {

    public static ProximityManager create(Context context) {
        return new ProximityManager();
    }
}
