/*
 * Holds a clip name, which can be set but is never read back here.
 */
package com.evribex.bhapticsmanger.models;

public class AudioPattern {
    private String clip;

    public void setClip(String clip) {
        this.clip = clip;
    }
}
