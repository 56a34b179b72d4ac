package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

/** Stand-in for the Kontakt beacon SDK: told of beacons coming into range and leaving it. */
public interface IBeaconListener {
    void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region);

    void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region);

    void onIBeaconLost(IBeaconDevice iBeacon, IBeaconRegion region);
}
