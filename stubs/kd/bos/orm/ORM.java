package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's ORM: the in-memory data store, one table per entity.
 * Records are stored and handed out as copies, so a view's data and the store stay apart.
 */
public class ORM {
    private static final Map<String, Map<Object, DynamicObject>> tables = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(1000);

    public static ORM create() {
        return new ORM();
    }

    /**
     * selectFields is ignored here, so every field of a matched record comes back; the platform's
     * query returns only the fields named.
     */
    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityNumber), null);
        for (DynamicObject record : table(entityNumber).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(record);
            }
            if (match) {
                rows.add(record.copy());
            }
        }
        return rows;
    }

    private static Map<Object, DynamicObject> table(String entityNumber) {
        return tables.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    /** Host side: a new pk of the entity's key type. */
    public static Object newPk(DynamicObject record) {
        Class<?> type = record.getDynamicObjectType().getPrimaryKey().getPropertyType();
        long next = sequence.incrementAndGet();
        return type == String.class ? String.valueOf(next) : (Object) next;
    }

    /** Host side: stores a copy, giving an empty pk a new value; the record counts as loaded afterwards. */
    public static synchronized Object save(DynamicObject record) {
        Object pk = record.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            pk = newPk(record);
            record.setPkValue(pk);
        }
        record.getDataEntityState().setFromDatabase(true);
        record.getDataEntityState().setBizChanged(false);
        table(record.getDynamicObjectType().getName()).put(key(pk), record.copy());
        return pk;
    }

    /** Host side: a copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entityNumber, Object pk) {
        DynamicObject record = table(entityNumber).get(key(pk));
        return record == null ? null : record.copy();
    }

    public static synchronized boolean delete(String entityNumber, Object pk) {
        return table(entityNumber).remove(key(pk)) != null;
    }

    public static synchronized List<Object> pks(String entityNumber) {
        return new ArrayList<>(table(entityNumber).keySet());
    }
}
