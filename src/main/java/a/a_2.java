package a;

import java.io.Closeable;

public final class a_2 {

    /**
     * Closes closeable after th was thrown; a failure to close is added to th as suppressed.
     */
    public static void t(Closeable closeable, Throwable th) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            th.addSuppressed(closeFailure);
        }
    }
}
