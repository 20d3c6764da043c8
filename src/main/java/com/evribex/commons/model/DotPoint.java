/*
 * An immutable pair of motor index and intensity, the unit the streamer sends as dot points;
 * neither value is range-checked.
 */
package com.evribex.commons.model;

public class DotPoint {
    private int index;
    private int intensity;

    public DotPoint(int index, int intensity) {
        this.index = index;
        this.intensity = intensity;
    }

    public int getIndex() {
        return index;
    }

    public int getIntensity() {
        return intensity;
    }
}
