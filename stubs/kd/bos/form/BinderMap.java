package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's BinderMap: lower-case field key to the keys of the controls bound to it. */
public class BinderMap {
    private Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
