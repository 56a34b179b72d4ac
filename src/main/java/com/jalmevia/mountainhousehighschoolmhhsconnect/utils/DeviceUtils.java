package com.jalmevia.mountainhousehighschoolmhhsconnect.utils;

import android.os.Build;

import java.io.File;

/**
 * Describes the device for the web app: its maker and model, and whether it shows signs of root.
 */
public class DeviceUtils {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"};

    /**
     * The maker and the model, e.g. "Google Pixel 8"; a model that already starts with the
     * maker's name is given alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case is ignored. Maker "Acme" with model "acme X1" gives "acme X1", and with model "X1"
        // gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * True for a build signed with test keys or a device that has an su binary or Superuser.
     */
    public static boolean isDeviceRooted() {
        // TAGS can be null, hence the check.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // One existing path is enough. Files are only checked for existence, not run.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
