/*
 * Numbers the bind states and turns each into a lower-case label; any number outside 0 to 3 gives
 * "unknown". A sequence of 1, 0, 2 reads as binding, connected, disconnected.
 */
package com.evribex.service;

/**
 * Bind states of EvribexServiceClient.
 */
public class StateConstants {
    public static final int CONNECTED = 0;
    public static final int BINDING = 1;
    public static final int DISCONNECTED = 2;
    public static final int BIND_FAILED = 3;

    public static String stateToDesc(int state) {
        switch (state) {
            case CONNECTED:
                return "connected";
            case BINDING:
                return "binding";
            case DISCONNECTED:
                return "disconnected";
            case BIND_FAILED:
                return "bind failed";
            default:
                return "unknown";
        }
    }
}
