/*
 * Runs a GET of url plus param in the background, adding time and p_time parameters. A static
 * prevTime shared by all instances drops any request that arrives within two minutes of the last
 * attempt.
 */
package com.evribex.bhapticsmanger.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

class DefaultHttpRequestTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = LogUtils.makeLogTag(DefaultHttpRequestTask.class);

    /**
     * -1 means no request has been attempted yet.
     */
    private static long prevTime = -1;

    @Override
    protected String doInBackground(String... strings) {
        String url = strings[0];
        String param = strings[1];

        long currTime = System.currentTimeMillis();

        // With the last attempt at 0 ms, a call at 90000 ms is dropped and a call at 130000 ms is
        // sent.
        if (prevTime >= 0 && (currTime - prevTime) < (2 * 60 * 1000)) {
            // 2 minutes
            return null;
        }

        if (prevTime < 0) {
            // On the first request, p_time therefore equals time.
            prevTime = currTime;
        }

        try {
            Map<String, String> map = new HashMap<>();
            map.put("time", (currTime) + "");
            map.put("p_time", (prevTime) + "");
            String params = "&" + HttpUtils.urlEncodeUTF8(map);
            String lastURL = url + param + params;

            Log.d(TAG, "DefaultHttpRequestTask doInBackground : " + lastURL);

            String str = HttpUtils.get(lastURL);
            prevTime = currTime;
            return str;
        } catch (Exception e) {
            Log.w(TAG, "DefaultHttpRequestTask exception: " + e.getMessage(), e);
            // Failed attempts also reset the window, so a failure still blocks sends for two
            // minutes.
            prevTime = currTime;
        }
        return null;
    }
}
