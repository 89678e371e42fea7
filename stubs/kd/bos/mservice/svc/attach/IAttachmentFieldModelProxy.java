package kd.bos.mservice.svc.attach;

import kd.bos.mservice.attachment.AttachmentRemoveSource;

/** Stand-in for the host platform's IAttachmentFieldModelProxy: the files of attachment fields. */
public interface IAttachmentFieldModelProxy {
    boolean checkIfHasAttProp(String formId);

    void batchRemoveAtt(String entityNumber, String tableName, Object[] attPkIds, Object[] ownerIds, AttachmentRemoveSource source, boolean removeFile);
}
