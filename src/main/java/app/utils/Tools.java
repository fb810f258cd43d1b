package app.utils;

public class Tools {

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Version 23 wrote page paths with backslashes, version 24 with '/'. Other paths, "(Previous Page)" included,
     * come back unchanged.
     */
    public static String migratePagePathV23ToV24(String path) {
        return path.replace('\\', '/');
    }
}
