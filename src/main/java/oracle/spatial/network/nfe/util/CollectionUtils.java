/*
 * Returns the element at a zero-based position of any collection, after checking the collection is
 * non-null and the position lies in 0 to size-1.
 */
package oracle.spatial.network.nfe.util;

import java.util.Collection;
import java.util.List;

public class CollectionUtils {
    public static <T> T pickElement(Collection<T> collection, int position) {

        if (collection == null) {
            throw new IllegalArgumentException("null collection");
        }
        if (position < 0 || position >= collection.size()) {
            throw new IllegalArgumentException("invalid position");
        }
        // Stays null until the walk reaches the position.
        T result = null;
        // Lists are indexed directly; other collections are walked in iteration order, so for a
        // set the element chosen depends on that set's ordering.
        if (collection instanceof List) {
            result = ((List<T>) collection).get(position);
        } else {
            int index = 0;
            for (T element : collection) {
                if (index == position) {
                    result = element;
                    break;
                }
                index++;
            }
        }
        return result;
    }
}
