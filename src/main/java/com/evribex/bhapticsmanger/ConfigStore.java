/*
 * Loads one JSON object from the app's files directory when the store is built. Reads are served
 * from memory, with the caller's default used for absent keys. Every set goes through the
 * synchronized put, which writes the whole object back to disk.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.utils.LogUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Settings kept as one JSON object in a file of the app's files dir. Each set rewrites the file.
 */
public class ConfigStore {
    public static final String TAG = LogUtils.makeLogTag(ConfigStore.class);
    private File file;
    /**
     * Starts empty and is replaced only when parsing succeeds, so a missing file (readFile returns
     * null) and malformed JSON both leave it empty.
     */
    private JSONObject values = new JSONObject();

    public ConfigStore(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
        try {
            String content = FileUtils.readFile(file);
            if (content != null) {
                values = new JSONObject(content);
            }
        } catch (Exception e) {
            Log.w(TAG, "ConfigStore: " + file + " unreadable, starting empty. " + e.getMessage());
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.optBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        put(key, value);
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    /**
     * Synchronized so that one thread's change and file write finish before another's begin; if
     * the write fails, the change is kept in memory but not on disk, and it is written with the
     * next successful put.
     */
    private synchronized void put(String key, Object value) {
        try {
            // Putting a null value removes the key from a JSONObject, so a later getString for
            // that key returns its default.
            values.put(key, value);
            FileUtils.writeFile(file, values.toString());
        } catch (Exception e) {
            Log.e(TAG, "put: " + key + " " + e.getMessage(), e);
        }
    }
}
