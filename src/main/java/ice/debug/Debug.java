package ice.debug;

import ice.util.Defs;

/**
 * Debug output of the library. Callers test their own debug properties
 * before they call, so every method here prints whenever it is called.
 */
public class Debug {

    /** <code>true</code> when the system property <code>ice.debug.debug</code> is true. */
    public static boolean trace = Defs.sysPropertyBoolean("ice.debug.debug", false);

    /**
     * Prints a message, prefixed with the name of the current thread.
     * @param message the message to print
     */
    public static void trace(String message) {
        // The thread name tells apart the output of connections running at the same time.
        System.err.println("[" + Thread.currentThread().getName() + "] " + message);
    }

    /**
     * Prints a message as it is.
     * @param message the message to print
     */
    public static void traceAsIs(String message) {
        // No prefix is added.
        System.err.println(message);
    }

    /**
     * Prints an exception with its stack trace.
     * @param throwable the exception to print
     */
    public static void ex(Throwable throwable) {
        // The stack trace goes to System.err, like the other output here.
        throwable.printStackTrace();
    }
}
