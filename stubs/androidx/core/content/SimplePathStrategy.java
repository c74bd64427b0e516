/*
 * Replaces androidx.core's FileProvider path strategy: the provider's authority and each
 * configured path name with its canonical root.
 */
package androidx.core.content;

import java.util.HashMap;

/**
 * Unlike androidx's, it makes no content URIs.
 */
public final class SimplePathStrategy {
    public final String authority;
    /** Path name to its canonical root File. */
    public final HashMap roots = new HashMap();

    public SimplePathStrategy(String authority) {
        this.authority = authority;
    }
}
