package kd.bos.mservice.svc.attach;

/** Stand-in for the host platform's IAttachmentProp: marks an attachment field, whose rows hold fbasedataid_id. */
public interface IAttachmentProp {
}
