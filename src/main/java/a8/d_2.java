package a8;

public final class d_2 {

    public static String m(String a, Object b) {
        return a + b;
    }
}
