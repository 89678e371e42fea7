package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * Stand-in for the host platform's attachment service: files uploaded on a page stay temporary until bound to the saved record's pk.
 * An open page lists its temporary files in its page cache entry "TampAttCache" + page id: panel key to files, each {name, pageId}.
 */
public class AttachmentModelProxy implements IAttachmentModelProxy {
    private final Map<String, List<String>> temporary = new ConcurrentHashMap<>();
    private final Map<String, String> temporaryEntity = new ConcurrentHashMap<>();
    private final Map<String, List<String>> bound = new ConcurrentHashMap<>();

    /** Host side: the user uploads a file on a page of the entity, into the page's attachment panel. */
    public void uploadTemp(String pageId, String entityNumber, String fileName) {
        List<String> files = temporary.computeIfAbsent(pageId, k -> new ArrayList<>());
        files.add(fileName);
        temporaryEntity.put(pageId, entityNumber);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            List<Map<String, String>> panel = new ArrayList<>();
            for (String file : files) {
                Map<String, String> entry = new HashMap<>();
                entry.put("name", file);
                entry.put("pageId", pageId);
                panel.add(entry);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("attachmentpanel", panel);
            view.getPageCache().put("TampAttCache" + pageId, JSON.toJSONString(info));
        }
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

    /** Host side, for the operation service: binds the temporary files an "AttachmentInfo" (panel key to files) names. */
    @SuppressWarnings("unchecked")
    public void saveTempAttachments(String entityNumber, Object pkValue, Map<String, Object> attachmentInfo) {
        for (Object panel : attachmentInfo.values()) {
            for (Map<String, String> file : (List<Map<String, String>>) panel) {
                if (temporary.getOrDefault(file.get("pageId"), new ArrayList<>()).remove(file.get("name"))) {
                    bound.computeIfAbsent(entityNumber + "/" + pkValue, k -> new ArrayList<>()).add(file.get("name"));
                }
            }
        }
    }

    public void batchRemove(String entityNumber, List<Object> pkValues) {
        for (Object pkValue : pkValues) {
            bound.remove(entityNumber + "/" + pkValue);
        }
    }
}
