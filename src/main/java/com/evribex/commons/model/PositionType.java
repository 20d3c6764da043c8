package com.evribex.commons.model;

/**
 * The ordinal is the position number of the SDK calls: 0 is the vest.
 */
public enum PositionType {
    Vest,
    Head,
    VestFront,
    VestBack,
    ForearmL,
    ForearmR,
    HandL,
    HandR,
    FootL,
    FootR,
    GloveL,
    GloveR
}
