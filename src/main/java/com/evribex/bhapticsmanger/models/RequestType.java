/*
 * Lists the kinds of request a HapticRequest can carry.
 */
package com.evribex.bhapticsmanger.models;

public enum RequestType {
    Play,
    PlayDot,
    StopAll,
    StopByRequestId,
    StopByEvent
}
