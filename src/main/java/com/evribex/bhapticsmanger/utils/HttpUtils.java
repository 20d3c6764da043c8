/*
 * Helpers for the analytics calls: URL-encode a string or a whole map into a query string, read a
 * stream as UTF-8 text, and perform a GET that returns the body or null. DefaultHttpClient builds
 * parameters with the map encoder, and DefaultHttpRequestTask sends them through get.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpUtils {
    public static final String TAG = LogUtils.makeLogTag(HttpUtils.class);

    /**
     * URLEncoder turns spaces into "+". Returns "" if UTF-8 were unsupported.
     */
    static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "urlEncodeUTF8: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Joins encoded pairs with "&", so {p:"2", u_id:"a b"} gives "p=2&u_id=a+b", in map iteration
     * order. An empty map gives "".
     */
    public static String urlEncodeUTF8(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey()),
                    urlEncodeUTF8(entry.getValue())
            ));
        }
        return sb.toString();
    }

    /**
     * Reads 1024-character chunks until read returns a non-positive count, which marks end of
     * stream.
     */
    public static String read(InputStream in) throws IOException {
        char[] buffer = new char[1024];
        int read;
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));

        while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
            builder.append(buffer, 0, read);
        }

        return builder.toString();
    }

    /**
     * Any failure is logged and yields null, including a malformed URL, a connect timeout, or an
     * error status, for which getInputStream throws. The connection is disconnected in finally
     * whether or not the body was read.
     */
    public static String get(String str){
        try {
            Log.d(TAG, "HttpUtils get : " + str);

            URL url = new URL(str);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Only the connect phase is limited, to 10 seconds.
            httpURLConnection.setConnectTimeout(10 * 1000);

            try {
                BufferedInputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
                String data = read(in);

                Log.d(TAG, "HttpUtils doInBackground : " + httpURLConnection.getResponseCode() + ", " + httpURLConnection.getResponseMessage());
                Log.d(TAG, "HttpUtils response: " + data);
                return data;
            } catch (Exception e) {
                Log.e(TAG, "HttpUtils doInBackground: " + e.getMessage(), e);
            } finally {
                Log.d(TAG, "HttpUtils disconnect: ");
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "HttpUtils exception: " + e.getMessage(), e);
        }
        return null;
    }
}
