package com.kontakt.sdk.android.common.profile;

/** Stand-in for the Kontakt beacon SDK: the region that a beacon was seen in. */
public interface IBeaconRegion {
}
