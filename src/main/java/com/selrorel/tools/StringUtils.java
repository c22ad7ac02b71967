package com.selrorel.tools;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** A duration in ms as "mm:ss", or "h:mm:ss" from an hour on: 205000 gives "03:25". */
    public static String toTime(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
