package kd.bos.mservice.svc.attach;

import java.util.List;

/** Stand-in for the host platform's IAttachmentModelProxy: the record attachments of bills. */
public interface IAttachmentModelProxy {
    void saveTempAttachments(String pageId, Object pkValue);

    void batchRemove(String entityNumber, List<Object> pkValues);
}
