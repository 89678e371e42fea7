package kd.bos.form;

import com.alibaba.fastjson.JSON;

/** Stand-in for the host platform's ControlTypes: reads runtime control metadata from JSON. */
public class ControlTypes {
    public static Object fromJsonString(String json) {
        return JSON.parseObject(json, BinderMap.class);
    }
}
