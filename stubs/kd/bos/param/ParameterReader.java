package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's ParameterReader: the bill parameters the host sets, by entity. */
public class ParameterReader {
    private static final Map<String, DynamicObject> billParameters = new ConcurrentHashMap<>();

    public static DynamicObject getBillParameter(String entityNumber) {
        return billParameters.get(entityNumber);
    }

    public static void setBillParameter(String entityNumber, DynamicObject parameter) {
        billParameters.put(entityNumber, parameter);
    }
}
