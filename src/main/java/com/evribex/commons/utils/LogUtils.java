/*
 * Derives a log tag from a class's simple name, e.g. SimpleEvribexDevice.class gives
 * "SimpleEvribexDevice".
 */
package com.evribex.commons.utils;

public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
