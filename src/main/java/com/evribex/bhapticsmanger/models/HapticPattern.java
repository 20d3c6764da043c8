/*
 * A tactile pattern's name, position and tact file, all held as strings; they can be set but are
 * never read back here.
 */
package com.evribex.bhapticsmanger.models;

public class HapticPattern {
    private String name;
    private String position;
    private String tactFile;

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setTactFile(String tactFile) {
        this.tactFile = tactFile;
    }
}
