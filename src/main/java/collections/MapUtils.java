/*
 * Builds insertion-ordered LinkedHashMaps from key-value pairs, presized from the number of pairs.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import values.KeyValuePair;

public final class MapUtils {

    /**
     * Keeps the order of the pairs.
     */
    public static Map mapOf(KeyValuePair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (KeyValuePair pair : pairs) {
            // A repeated key keeps its first position but takes the later value.
            map.put(pair.key, pair.value);
        }
        return map;
    }

    /**
     * The initial capacity at which a hash map holds expectedSize entries without growing.
     */
    public static int mapCapacity(int expectedSize) {
        // With the default load factor of 0.75, 5 entries give (int)(6.67 + 1) = 7, and 0 entries
        // give 1.
        return (int) (expectedSize / 0.75F + 1.0F);
    }
}
