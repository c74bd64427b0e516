/*
 * Small array helpers: a membership test through a list view, and a separator-joined string of
 * mapped bytes.
 */
package arrays;

import java.util.Arrays;

import app.functional.Mapper;

public final class ArrayUtils {

    public static boolean contains(Object[] array, Object element) {
        return Arrays.asList(array).contains(element);
    }

    /**
     * Maps each byte and joins the results with the separator.
     */
    public static String joinToString(byte[] bytes, String separator, Mapper mapper) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes before every element but the first, so two bytes with "," give
            // "a,b" and an empty array gives "".
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(mapper.map(bytes[i]));
        }
        return builder.toString();
    }
}
