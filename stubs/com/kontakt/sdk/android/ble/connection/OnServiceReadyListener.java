package com.kontakt.sdk.android.ble.connection;

/** Stand-in for the Kontakt beacon SDK: told when the scanning service is connected. */
public interface OnServiceReadyListener {
    void onServiceReady();
}
