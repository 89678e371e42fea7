package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's CacheFactory: in-memory caches by region. */
public class CacheFactory {
    private static final CacheFactory common = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    /**
     * The policy argument is ignored and each region lives in this process's memory, whereas the
     * platform's distributed cache is shared between servers.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return caches.computeIfAbsent(region, k -> new MemoryCache());
    }

    /** Values by type, then key. */
    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Map<String, Object>> types = new ConcurrentHashMap<>();

        public Object get(String type, String key) {
            Map<String, Object> values = types.get(type);
            return values == null ? null : values.get(key);
        }

        public void put(String type, String key, Object value) {
            Map<String, Object> values = types.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void removeType(String type) {
            types.remove(type);
        }
    }
}
