package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's QFilter: a field condition ("=" or "in") tested on stored records. */
public class QFilter {
    private final String field;
    private final String compare;
    private final Object value;

    public QFilter(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(field);
        if ("in".equalsIgnoreCase(compare)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object candidate : values) {
                if (same(actual, candidate)) {
                    return true;
                }
            }
            return false;
        }
        // Every compare but "in" tests equality in this stub; the host QFilter also handles
        // operators such as ">" and "like".
        return same(actual, value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : String.valueOf(a).equals(String.valueOf(b));
    }
}
