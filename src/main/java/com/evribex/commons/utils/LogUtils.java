package com.evribex.commons.utils;

public class LogUtils {

    /**
     * Android log tags are kept to 23 characters, so longer class names are cut.
     */
    public static String makeLogTag(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.length() > 23 ? name.substring(0, 23) : name;
    }
}
