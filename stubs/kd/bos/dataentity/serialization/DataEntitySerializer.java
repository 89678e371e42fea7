package kd.bos.dataentity.serialization;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the host platform's DataEntitySerializer: writes an object with its class names to JSON and reads it back. */
public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return JSON.toJSONString(dataEntity, JSONWriter.Feature.WriteClassName);
    }

    /** The type names the class to read, as OrmUtils.getDataEntityType gives it. */
    public static Object deSerializerFromString(String json, IDataEntityType type) {
        try {
            return JSON.parseObject(json, Class.forName(type.getName()), JSONReader.autoTypeFilter("kd.bos."));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
