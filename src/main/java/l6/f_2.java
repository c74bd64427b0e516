package l6;

public final class f_2 {

    public static void s(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void q(Object value, String message) {
        throw new IllegalArgumentException(message + value);
    }
}
