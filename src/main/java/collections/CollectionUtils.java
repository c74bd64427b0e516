/*
 * Copies a collection into a LinkedHashSet, dropping duplicates and keeping first-seen order.
 */
package collections;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {

    public static Set toSet(Collection elements) {
        return new LinkedHashSet(elements);
    }
}
