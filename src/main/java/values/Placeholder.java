/*
 * Holds one shared marker object, meaningful only by identity.
 */
package values;

public final class Placeholder {
    /** The store of an UpdateManager made from a Context alone, which has no channel. */
    public static final Object INSTANCE = new Object();
}
