package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Kontakt beacon SDK and the phone's Bluetooth radio (a device). While a manager
 * scans, a beacon that comes into range or leaves it, through {@link #beaconInRange} and
 * {@link #beaconOutOfRange}, reaches its listener.
 */
public class ProximityManager {

    private static final IBeaconRegion EVERYWHERE = new IBeaconRegion() { };
    private static final Set<UUID> sInRange = new LinkedHashSet<>();
    private static final List<ProximityManager> sScanning = new ArrayList<>();

    private IBeaconListener mListener;
    private boolean mConnected;

    ProximityManager() {
    }

    /** The radio: a beacon with this proximity UUID comes into range. */
    public static void beaconInRange(UUID uuid) {
        if (sInRange.add(uuid)) {
            for (ProximityManager manager : new ArrayList<>(sScanning)) {
                manager.discovered(uuid);
            }
        }
    }

    /** The radio: the beacon with this proximity UUID leaves the range. */
    public static void beaconOutOfRange(UUID uuid) {
        if (sInRange.remove(uuid)) {
            for (ProximityManager manager : new ArrayList<>(sScanning)) {
                if (manager.mListener != null) {
                    manager.mListener.onIBeaconLost(device(uuid), EVERYWHERE);
                }
            }
        }
    }

    public void setIBeaconListener(IBeaconListener listener) {
        mListener = listener;
    }

    /**
     * Reports ready at once, before returning; the real SDK binds its service and reports later.
     */
    public void connect(OnServiceReadyListener listener) {
        mConnected = true;
        listener.onServiceReady();
    }

    public boolean isScanning() {
        return sScanning.contains(this);
    }

    public void startScanning() {
        if (mConnected && !isScanning()) {
            sScanning.add(this);
            for (UUID uuid : new ArrayList<>(sInRange)) {
                discovered(uuid);
            }
        }
    }

    public void stopScanning() {
        sScanning.remove(this);
    }

    public void disconnect() {
        stopScanning();
        mConnected = false;
    }

    private void discovered(UUID uuid) {
        if (mListener != null) {
            IBeaconDevice device = device(uuid);
            mListener.onIBeaconDiscovered(device, EVERYWHERE);
            mListener.onIBeaconsUpdated(Collections.singletonList(device), EVERYWHERE);
        }
    }

    private static IBeaconDevice device(final UUID uuid) {
        return new IBeaconDevice() {
            @Override
            public UUID getProximityUUID() {
                return uuid;
            }
        };
    }
}
