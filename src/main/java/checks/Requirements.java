/*
 * Throws IllegalArgumentException. The two-argument form appends the value to the message, so (5,
 * "bad: ") gives "bad: 5".
 */
package checks;

public final class Requirements {

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void fail(Object value, String message) {
        throw new IllegalArgumentException(message + value);
    }
}
