package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in for the host platform's EntityTraceSpan: a named span whose tags and end are logged. */
public class EntityTraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    EntityTraceSpan(String type, String name) {
        this.name = type + ":" + name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void error(Throwable e) {
        log.error(name, e);
    }

    @Override
    public void close() {
        log.info(name + " " + tags);
    }
}
