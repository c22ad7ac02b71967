package com.selrorel.tools;

/**
 * Reads the platform's system properties, which the SDK hides.
 */
public class SysProp {

    public static String get(String key, String def) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
