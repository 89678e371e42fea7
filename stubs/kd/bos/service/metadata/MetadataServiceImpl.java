package kd.bos.service.metadata;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/** Stand-in for the host platform's metadata service: the binder map ("_bindermap_") of a registered form, as JSON. */
public class MetadataServiceImpl implements MetadataService {
    public String loadFormRuntimeMeta(String formId, int metaType, String key) {
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        if (!"_bindermap_".equals(key) || !config.isHasBinderMap()) {
            return null;
        }
        Map<String, Object> binderMap = new HashMap<>();
        binderMap.put("map", config.getBinderMap());
        return JSON.toJSONString(binderMap);
    }
}
