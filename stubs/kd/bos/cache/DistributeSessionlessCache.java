package kd.bos.cache;

/** Stand-in for the host platform's DistributeSessionlessCache: values by type and key, shared by all sessions. */
public interface DistributeSessionlessCache {
    Object get(String type, String key);

    void put(String type, String key, Object value);

    void removeType(String type);
}
