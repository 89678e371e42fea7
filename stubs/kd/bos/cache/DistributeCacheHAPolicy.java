package kd.bos.cache;

/** Stand-in for the host platform's DistributeCacheHAPolicy: how a distributed cache survives failures; the in-memory cache needs none. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
    }
}
