/*
 * Holds an entity's operation metadata maps in the given order, and finds the save operation by
 * its type rather than by its key.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 实体的操作集合
 */
public class Operations {

    private final List<Map<String, Object>> operations = new ArrayList<>();

    public Operations(Collection<Map<String, Object>> operations) {
        // Copies the maps into its own list; a null collection makes addAll throw.
        this.operations.addAll(operations);
    }

    /**
     * 获取类型为保存的操作标识，没有时返回 null
     */
    public String getSave() {
        // The first match wins. With save and then save_unique, both of type save, the key save is
        // returned.
        for (Map<String, Object> operation : operations) {
            if ("save".equals(operation.get("type"))) {
                return (String) operation.get("key");
            }
        }
        return null;
    }
}
