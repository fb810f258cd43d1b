/*
 * Writes each message as "[category] message"; log prints to standard output, logError to standard
 * error.
 */
package app.core.logging;

public class Logger {

    // Singleton
    private static final Logger instance = new Logger();

    private Logger() {}

    public static Logger get() {
        return instance;
    }

    public void log(String category, String message) {
        System.out.println("[" + category + "] " + message);
    }

    public void logError(String category, String message) {
        System.err.println("[" + category + "] " + message);
    }
}
