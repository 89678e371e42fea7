package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/** Stand-in for the host platform's OperateUtils: the entity's operation keys by operation type. */
public class OperateUtils {
    public static Map<String, List<String>> getAllOperate(String entityNumber) {
        Map<String, List<String>> byType = new HashMap<>();
        for (Map<String, Object> opMeta : EntityMetadataCache.getOperations(entityNumber).values()) {
            byType.computeIfAbsent((String) opMeta.get("type"), k -> new ArrayList<>()).add((String) opMeta.get("key"));
        }
        return byType;
    }
}
