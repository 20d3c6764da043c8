/*
 * The two connection states; a new EvribexDevice starts Disconnected.
 */
package com.evribex.commons.model;

public enum ConnectionStatus {
    Connected,
    Disconnected
}
