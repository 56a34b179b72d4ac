package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

/** Stand-in for the Kontakt beacon SDK: a beacon that the radio sees. */
public interface IBeaconDevice {
    UUID getProximityUUID();
}
