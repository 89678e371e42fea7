package kd.bos.orm.util;

import java.util.Collection;

/** Stand-in for the host platform's CollectionUtils: empty checks of collections. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
