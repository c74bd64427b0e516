package r0;

public final class b_2 {
    /** The store of an UpdateManager made from a Context alone, which has no channel. */
    public static final Object c = new Object();
}
