package kd.bos.dataentity.entity;

import java.util.Map;

/** Stand-in for the host platform's LocaleString: a text in one language. */
public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    /** Reads the "zh_CN" text, else the first value of the map. */
    public static LocaleString fromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        Object text = map.containsKey("zh_CN") ? map.get("zh_CN") : map.values().iterator().next();
        return new LocaleString(text == null ? null : text.toString());
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
