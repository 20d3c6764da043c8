/*
 * One mapping entry: a key with its tactile and audio pattern lists. In the example JSON, the key
 * "Explosion" has one tactFilePatterns entry and no audioFilePatterns. All fields start null until
 * they are set.
 */
package com.evribex.bhapticsmanger.models;

import java.util.List;

public class HapticMapping {
    private String key;
    private List<HapticPattern> tactFilePatterns;
    private List<AudioPattern> audioFilePatterns;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<HapticPattern> getTactFilePatterns() {
        return tactFilePatterns;
    }

    public void setTactFilePatterns(List<HapticPattern> tactFilePatterns) {
        this.tactFilePatterns = tactFilePatterns;
    }

    public List<AudioPattern> getAudioFilePatterns() {
        return audioFilePatterns;
    }

    public void setAudioFilePatterns(List<AudioPattern> audioFilePatterns) {
        this.audioFilePatterns = audioFilePatterns;
    }
}
