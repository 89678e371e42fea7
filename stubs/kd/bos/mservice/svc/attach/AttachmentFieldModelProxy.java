package kd.bos.mservice.svc.attach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.ORM;

/** Stand-in for the host platform's attachment field service: attachment fields point at bos_attachment records whose ffileid names a stored file. */
public class AttachmentFieldModelProxy implements IAttachmentFieldModelProxy {
    public boolean checkIfHasAttProp(String formId) {
        String entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        if (entityId == null) {
            return false;
        }
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getAllFields().values()) {
            if (property instanceof IAttachmentProp) {
                return true;
            }
        }
        return false;
    }

    /** Removes the bos_attachment records and, when asked, their files. */
    public void batchRemoveAtt(String entityNumber, String tableName, Object[] attPkIds, Object[] ownerIds, AttachmentRemoveSource source, boolean removeFile) {
        for (Object attPkId : attPkIds) {
            DynamicObject attachment = ORM.load("bos_attachment", attPkId);
            if (attachment == null) {
                continue;
            }
            if (removeFile) {
                FileServiceFactory.getAttachmentFileService().delete(attachment.getString("ffileid"));
            }
            ORM.delete("bos_attachment", attPkId);
        }
    }
}
