package kd.bos.dataentity.trace;

/** Stand-in for the host platform's EntityTraceHint: a hint passed when a span is opened. */
public class EntityTraceHint {
    public static EntityTraceHint getHintDisLinkAPM() {
        return new EntityTraceHint();
    }
}
