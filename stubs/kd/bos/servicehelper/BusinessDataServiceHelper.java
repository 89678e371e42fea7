/*
 * Both lookups delegate directly to ORM and BusinessDataReader.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/** Stand-in for the host platform's BusinessDataServiceHelper: stored records by pk. */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return ORM.load(entityNumber, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.loadFromCache(pks, type);
    }
}
