/*
 * Replaces androidx.core's FileProvider path strategy: the provider's authority and each
 * configured path name with its canonical root.
 */
package m;

import java.util.HashMap;

public final class h_2 {
    public final String a;
    /** Path name to its canonical root File. */
    public final HashMap b = new HashMap();

    public h_2(String authority) {
        this.a = authority;
    }
}
