/*
 * True when the os.name property starts with "mac", ignoring case.
 */
package app.utils;

public class OSUtils {

    public static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
