package com.jalmevia.mountainhousehighschoolmhhsconnect.geovisits;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.jalmevia.mountainhousehighschoolmhhsconnect.utils.IonAPIClient;

import java.util.HashMap;

/**
 * Follows the device's location, once started and where location permission is granted, and
 * reports each visit to the API.
 */
public class GeoVisit extends IonAPIClient implements LocationListener {

    /** A new visit is a fix at least a minute and 100 m from the last one. */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    public GeoVisit(Context context) {
        super(context);
    }

    /**
     * Without location permission nothing is followed.
     */
    public void startLocationTracking() {
        // Either fine or coarse permission is enough. This returns only when both are denied.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only an enabled provider is chosen. With location off this is null, and nothing is
        // requested.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            // Updates are delivered on the calling thread's Looper, so this must be called from a
            // thread that has one.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        HashMap<String, String> bodyParameters = new HashMap<>();

        bodyParameters.put("lat", String.valueOf(location.getLatitude()));
        bodyParameters.put("lng", String.valueOf(location.getLongitude()));
        bodyParameters.put("accuracy", String.valueOf(location.getAccuracy()));
        // Seconds, truncated: a fix time of 12345678 ms is sent as 12345.
        bodyParameters.put("tx", String.valueOf(location.getTime() / 1000L));

        // All body values are sent as strings.
        buildAPIRequest("geovisit.php?nid=" + mNetworkId, bodyParameters);
    }
}
