package kd.bos.form;

/** Stand-in for the host platform's IPageCache: string values kept for one page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
