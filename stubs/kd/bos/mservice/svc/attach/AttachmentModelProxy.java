package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's attachment service: files uploaded on a page stay temporary until bound to the saved record's pk. */
public class AttachmentModelProxy implements IAttachmentModelProxy {
    private final Map<String, List<String>> temporary = new ConcurrentHashMap<>();
    private final Map<String, String> temporaryEntity = new ConcurrentHashMap<>();
    private final Map<String, List<String>> bound = new ConcurrentHashMap<>();

    /** Host side: the user uploads a file on a page of the entity. */
    public void uploadTemp(String pageId, String entityNumber, String fileName) {
        temporary.computeIfAbsent(pageId, k -> new ArrayList<>()).add(fileName);
        temporaryEntity.put(pageId, entityNumber);
    }

    /** Host side: the files bound to a record. */
    public List<String> getAttachments(String entityNumber, Object pkValue) {
        return bound.getOrDefault(entityNumber + "/" + pkValue, new ArrayList<>());
    }

    public void saveTempAttachments(String pageId, Object pkValue) {
        List<String> files = temporary.remove(pageId);
        if (files != null) {
            bound.computeIfAbsent(temporaryEntity.remove(pageId) + "/" + pkValue, k -> new ArrayList<>()).addAll(files);
        }
    }

    public void batchRemove(String entityNumber, List<Object> pkValues) {
        for (Object pkValue : pkValues) {
            bound.remove(entityNumber + "/" + pkValue);
        }
    }
}
