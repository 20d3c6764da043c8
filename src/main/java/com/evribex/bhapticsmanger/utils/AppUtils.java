/*
 * Static helpers that read app and device identity: the package name, the ANDROID_ID secure
 * setting, and a display name built from Build fields. isQuest reuses that display name.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class AppUtils {
    public static final String TAG = "AppUtils";

    public static String getAppId(Context context) {
        try {
            return context.getApplicationInfo().packageName;
        } catch (Exception ex) {
            Log.d(TAG, "getAppId: " + ex.getMessage());
        }
        // Fallback when reading the application info throws.
        return "unknown-android";
    }

    public static String getUniqueDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.d(TAG, "getUniqueDeviceId: " + e.getMessage());
        }
        // Callers must handle null here, since it is returned on any failure.
        return null;
    }

    public static boolean isQuest() {
        // Case-sensitive substring check on the built display name.
        return getDeviceName().contains("Quest");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "acme" with model "Acme X1" gives "Acme X1",
        // and with model "X1" gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and returns "" for null or empty input.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
