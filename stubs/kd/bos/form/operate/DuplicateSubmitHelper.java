package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/** Stand-in for the host platform's DuplicateSubmitHelper: the same new record of a page is submitted only once. */
public class DuplicateSubmitHelper {
    private static final Set<String> submitted = ConcurrentHashMap.newKeySet();

    private static String key(IFormView view) {
        return view.getPageId() + "/" + System.identityHashCode(view.getModel().getDataEntity());
    }

    public static boolean check(IFormView view) {
        return submitted.add(key(view));
    }

    public static void clean(IFormView view) {
        submitted.remove(key(view));
    }
}
