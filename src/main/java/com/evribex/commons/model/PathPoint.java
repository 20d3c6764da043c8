/*
 * Holds one point of a haptic path: an x, y location and its intensity, set in the constructor and
 * read through getters.
 */
package com.evribex.commons.model;

public class PathPoint {
    private float x;
    private float y;
    private int intensity;

    public PathPoint(float x, float y, int intensity) {
        this.x = x;
        this.y = y;
        this.intensity = intensity;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getIntensity() {
        return intensity;
    }
}
