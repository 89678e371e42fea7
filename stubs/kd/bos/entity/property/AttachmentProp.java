package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mservice.svc.attach.IAttachmentProp;

/** Stand-in for the host platform's AttachmentProp: an attachment field, whose rows hold fbasedataid_id, the pk of a bos_attachment record. */
public class AttachmentProp extends MulBasedataProp implements IAttachmentProp {
    public AttachmentProp(String name) {
        super(name, rowType(name));
    }

    private static DynamicObjectType rowType(String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new FieldProp("fbasedataid_id", Long.class));
        return type;
    }
}
