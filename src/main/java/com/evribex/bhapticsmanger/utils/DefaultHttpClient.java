/*
 * Builds analytics query strings and hands them to DefaultHttpRequestTask, which sends them in the
 * background. Static state is shared by all callers. PLATFORM is computed once at class load, and
 * loggedIn and userId, set by callers, decide which id is reported. logQuest reports connected
 * devices plus base fields, and logFirst reports only the base fields. Both log and swallow
 * exceptions, and a send may still be dropped by the task's two-minute throttle.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultHttpClient {
    public static final String TAG = DefaultHttpClient.class.getSimpleName();

    public static String PLATFORM;  // Android = 2 ;  QUEST = 4
    public static String PLAYER_VERSION = "android-sdk-v-1.37";


    /**
     * Sent as a_id; it stays the literal "appId" unless a caller reassigns it.
     */
    public static String APP_ID = "appId";

    private static String url = "https://analytics.example/collect";
    public static Boolean loggedIn = false;
    public static String userId = "";

    static {
        // Runs once, the first time the class is used, so the platform code reflects the device at
        // that moment.
        PLATFORM = AppUtils.isQuest() ? "4" : "2";
    }

    public static void logQuest(Context context, List<EvribexDevice> devices) {
        try {
            String uniqueId = AppUtils.getUniqueDeviceId(context);

            Map<String, String> requestMap = new HashMap<>();

            // Numbers only connected devices from 1, so two connected devices among several give
            // keys d_1_… and d_2_… with no gaps.
            int counter = 0;
            for (EvribexDevice device : devices) {
                if (device.getConnectionStatus() != ConnectionStatus.Connected) continue;
                counter++;
                // Lowercases the address and strips colons, so "AA:BB:CC" becomes "aabbcc".
                requestMap.put("d_" + counter + "_id", device.getAddress().toLowerCase(Locale.US).replaceAll(":", ""));
                requestMap.put("d_" + counter + "_name", device.getDeviceName().toLowerCase(Locale.US));
                requestMap.put("d_" + counter + "_version", device.getVersion());
                requestMap.put("d_" + counter + "_is_wired_ath", device.isAudioJackIn() ? "true" : "false");
            }

            // Nothing is sent when no device is connected.
            if (counter < 1) return;

            // userId replaces the device id only when logged in and ANDROID_ID was read. If it is
            // null, an empty u_id is sent with logged=false, even when loggedIn is true.
            boolean login = loggedIn && uniqueId != null && !uniqueId.isEmpty();
            if (login) {
                uniqueId = userId;
            }


            requestMap.put("p", PLATFORM);
            requestMap.put("u_id", uniqueId == null ? "" : uniqueId);
            requestMap.put("logged", login ? "true" : "false");
            requestMap.put("a_id", APP_ID);
            requestMap.put("p_v", PLAYER_VERSION);
            requestMap.put("is_ath", "false");

            // Entry order follows HashMap iteration, so parameter order is unspecified. The
            // leading "?" lets the task append this directly to the URL.
            String requestParameters = "?" + HttpUtils.urlEncodeUTF8(requestMap);
            new DefaultHttpRequestTask().execute(url, requestParameters);
        } catch (Exception e) {
            Log.e(TAG, "logQuest: " + e.getMessage());
        }
    }

    /**
     * Same base fields as logQuest, with no device list and no connected-device check, so every
     * call attempts a send.
     */
    public static void logFirst(Context context) {
        try {
            String uniqueId = AppUtils.getUniqueDeviceId(context);
            Map<String, String> requestMap = new HashMap<>();

            boolean login = loggedIn && uniqueId != null && !uniqueId.isEmpty();

            if (login) {
                uniqueId = userId;
            }

            requestMap.put("p", PLATFORM);
            requestMap.put("u_id", uniqueId == null ? "" : uniqueId);
            requestMap.put("logged", login ? "true" : "false");
            requestMap.put("a_id", APP_ID);
            requestMap.put("p_v", PLAYER_VERSION);
            requestMap.put("is_ath", "false");

            String requestParameters = "?" + HttpUtils.urlEncodeUTF8(requestMap);
            new DefaultHttpRequestTask().execute(url, requestParameters);
        } catch (Exception e) {
            Log.e(TAG, "logFirst: " + e.getMessage());
        }
    }
}
