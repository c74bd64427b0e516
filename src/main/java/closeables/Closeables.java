/*
 * Closes a resource while an earlier throwable is propagating, keeping that throwable as the
 * primary one.
 */
package closeables;

import java.io.Closeable;

public final class Closeables {

    /**
     * Closes closeable after th was thrown; a failure to close is added to th as suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable th) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // Catching Throwable means even an Error from close ends up suppressed on th instead
            // of replacing it.
            th.addSuppressed(closeFailure);
        }
    }
}
