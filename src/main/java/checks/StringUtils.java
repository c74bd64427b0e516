/*
 * Equality through Objects.equals, used by AudioStateHolder to decide whether a state changed.
 */
package checks;

import java.util.Objects;

public final class StringUtils {

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
