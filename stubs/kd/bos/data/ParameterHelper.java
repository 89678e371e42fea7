package kd.bos.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's ParameterHelper: each user's options per entity, as the host sets them. */
public class ParameterHelper {
    private static final Map<String, DynamicObject> userOptions = new ConcurrentHashMap<>();

    public static DynamicObject getUserOption(long userId, String entityNumber) {
        return userOptions.get(userId + "/" + entityNumber);
    }

    public static void setUserOption(long userId, String entityNumber, DynamicObject option) {
        userOptions.put(userId + "/" + entityNumber, option);
    }
}
