/*
 * Turns a JSON string into a workspace id, a version and a list of HapticMapping entries, each
 * holding tactile and audio patterns. toHapticInfo first unwraps an optional status envelope and
 * reads the three top-level fields. It then builds each mapping in its own try block. A bad
 * mapping entry is logged and dropped alone, while a bad top-level field makes the whole parse
 * return null. getMapping(key) then looks entries up by key.
 */
package com.evribex.bhapticsmanger.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HapticInfo {
    public static final String TAG = "HapticInfo";

    private String workspaceId;

    private int version;

    /**
     * Starts as an empty list, so a lookup on a freshly built instance finds nothing instead of
     * failing.
     */
    private List<HapticMapping> mapping = new ArrayList<>();

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public List<HapticMapping> getMapping() {
        return mapping;
    }

    /**
     * Walks the list in order and returns the first match, so with duplicate keys the earliest
     * entry wins; returns null when none matches. key must be non-null because equals is called on
     * it.
     */
    public HapticMapping getMapping(String key) {
        for (HapticMapping mapp : mapping) {
            if (key.equals(mapp.getKey())) return mapp;
        }
        return null;
    }

    public void setMapping(List<HapticMapping> mapping) {
        this.mapping = mapping;
    }

    /**
     * Returns null for null input, invalid JSON, or a missing or mistyped workspaceId, version or
     * hapticMappings field; each failure after the null check is logged first.
     */
    public static HapticInfo toHapticInfo(String raw) {
        if (raw==null) return null;

        try {
            JSONObject jsonObject = new JSONObject(raw);

            // unwrap the payload when it comes inside a status envelope
            if (jsonObject.has("status")) {
                // If status is present but message is absent or not an object, this throws and the
                // whole parse returns null.
                jsonObject = jsonObject.getJSONObject("message");
            }

            String workspaceId = jsonObject.getString("workspaceId");

            Log.i(TAG, "toHapticInfo: " + workspaceId);

            int version = jsonObject.getInt("version");

            Log.i(TAG, "toHapticInfo: " + version);

            JSONArray jsonArray = jsonObject.getJSONArray("hapticMappings");

            HapticInfo info = new HapticInfo();
            info.setWorkspaceId(workspaceId);
            info.setVersion(version);

            // A failure in one entry skips only that entry: with three entries where the second
            // lacks key, the result holds two mappings.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    HapticMapping mapp = new HapticMapping();
                    JSONObject o = jsonArray.getJSONObject(i);
                    mapp.setKey(o.getString("key"));
                    // Both lists are set up front, so a mapping without pattern arrays still has
                    // empty, non-null lists.
                    mapp.setAudioFilePatterns(new ArrayList<>());
                    mapp.setTactFilePatterns(new ArrayList<>());
                    if (o.has("tactFilePatterns")) {
                        JSONArray tactArray = o.getJSONArray("tactFilePatterns");
                        for (int j = 0; j < tactArray.length(); j++) {
                            JSONObject tactMap = tactArray.getJSONObject(j);

                            JSONObject tactFileObject = tactMap.getJSONObject("tactFile");
                            String name = tactFileObject.getString("name");
                            String pos = tactMap.getString("position");

                            JSONObject newObject = new JSONObject();
                            // The tactFile object is rewrapped under a project key and stored as
                            // text, giving {"project":{…tactFile fields…}}.
                            newObject.putOpt("project", tactFileObject);

                            String tactFile = newObject.toString();

                            HapticPattern pattern = new HapticPattern();
                            pattern.setName(name);
                            pattern.setPosition(pos);
                            pattern.setTactFile(tactFile);
                            // A pattern missing tactFile, name or position throws, which discards
                            // the whole mapping, including patterns already added to it.
                            mapp.getTactFilePatterns().add(pattern);

                        }
                    }

                    if (o.has("audioFilePatterns")) {
                        JSONArray audioArray = o.getJSONArray("audioFilePatterns");

                        for (int j = 0; j < audioArray.length(); j++) {
                            // Only the clip object of each audio entry is kept, stored as its JSON
                            // text.
                            JSONObject clip = audioArray.getJSONObject(j).getJSONObject("clip");

                            AudioPattern audioPattern = new AudioPattern();
                            audioPattern.setClip(clip.toString());
                            mapp.getAudioFilePatterns().add(audioPattern);
                        }
                    }

                    // Reached only after every pattern of the entry parsed, so partly parsed
                    // mappings are never added.
                    info.mapping.add(mapp);
                } catch (Exception e) {
                    Log.e(TAG, "initialize: parsing failed. ", e);
                }
            }

            return info;
        } catch (Exception e) {
            Log.e(TAG, "parse: failed." + e.getMessage(), e);
        }

        return null;
    }
}
