package kd.bos.dataentity.trace;

/** Stand-in for the host platform's EntityTracer: opens logged spans; realtime tracing is off. */
public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(type, name);
    }

    public static boolean isRealtime() {
        return false;
    }
}
