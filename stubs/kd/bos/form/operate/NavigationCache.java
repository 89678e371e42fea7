package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/** Stand-in for the host platform's NavigationCache: the pks a page can move along with next and previous. */
public class NavigationCache {
    private static final Map<String, List<Object>> pages = new ConcurrentHashMap<>();

    public static List<Object> getPKValues(IFormView view) {
        return pages.computeIfAbsent(view.getPageId(), k -> new ArrayList<>());
    }

    public static void addPKValue(IFormView view, Object pkValue) {
        List<Object> pks = getPKValues(view);
        if (!pks.contains(pkValue)) {
            pks.add(pkValue);
        }
    }

    public static void delPKValue(IFormView view, Object pkValue) {
        getPKValues(view).remove(pkValue);
    }
}
