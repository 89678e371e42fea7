package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/** Stand-in for the host platform's BusinessDataReader: stored records by pk. */
public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = ORM.load(type.getName(), pk);
            if (record != null) {
                records.put(pk, record);
            }
        }
        return records;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return ORM.load(type.getName(), pk);
    }
}
