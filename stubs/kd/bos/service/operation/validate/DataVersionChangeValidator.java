/*
 * A record with no stored copy passes; otherwise every ModifyDateProp value must equal the stored
 * one.
 */
package kd.bos.service.operation.validate;

import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.orm.ORM;

/** Stand-in for the host platform's DataVersionChangeValidator: a record is current while its modify time equals the stored one's. */
public class DataVersionChangeValidator {
    public static Function<DynamicObject, Boolean> getBillStatusValidator() {
        return record -> {
            DynamicObject stored = ORM.load(record.getDynamicObjectType().getName(), record.getPkValue());
            if (stored == null) {
                return true;
            }
            for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
                if (property instanceof ModifyDateProp && !Objects.equals(record.get(property), stored.get(property))) {
                    return false;
                }
            }
            return true;
        };
    }
}
