package com.whamcitylights.lib;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Wham City Lights SDK: its light shows and their server are not rebuilt, so
 * there are never updates to fetch.
 */
public class WhamController {

    private static WhamController sInstance;

    public static synchronized WhamController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WhamController();
        }
        return sInstance;
    }

    public void checkForLightshowUpdates() {
        Log.i("WhamController", "No light show server here: no updates");
    }
}
