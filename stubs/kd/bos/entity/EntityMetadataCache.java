package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.FieldProp;

/** Stand-in for the host platform's EntityMetadataCache: entity types and their operation metadata, registered by the host. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> types = new HashMap<>();
    private static final Map<String, Map<String, Map<String, Object>>> operations = new HashMap<>();

    static {
        MainEntityType attachment = new MainEntityType("bos_attachment");
        attachment.addProperty(new PKFieldProp("id", Long.class));
        attachment.addProperty(new FieldProp("ffileid", String.class));
        attachment.addProperty(new FieldProp("fbilltype", String.class));
        register(attachment);
        MainEntityType oldDataRule = new MainEntityType("perm_olddataruleenable");
        oldDataRule.addProperty(new PKFieldProp("id", Long.class));
        oldDataRule.addProperty(new FieldProp("enable_olddatarule", Boolean.class));
        register(oldDataRule);
    }

    public static void register(MainEntityType type) {
        types.put(type.getName(), type);
    }

    public static void registerOperation(String entityNumber, Map<String, Object> opMeta) {
        operations.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).put((String) opMeta.get("key"), opMeta);
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = types.get(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("entity " + entityNumber + " is not registered");
        }
        return type;
    }

    public static Map<String, Object> getDataEntityOperate(String entityNumber, String opKey) {
        Map<String, Object> opMeta = operations.getOrDefault(entityNumber, new HashMap<>()).get(opKey);
        if (opMeta == null) {
            throw new IllegalArgumentException("entity " + entityNumber + " has no operation " + opKey);
        }
        return opMeta;
    }

    public static Map<String, Map<String, Object>> getOperations(String entityNumber) {
        return operations.getOrDefault(entityNumber, new LinkedHashMap<>());
    }

    public static Operations getDataEntityOperations(String entityNumber) {
        return new Operations(getOperations(entityNumber).values());
    }
}
