package kd.bos.mservice.svc.attach;

/** Stand-in for the host platform's IAttachmentPanel: marks an attachment panel control. */
public interface IAttachmentPanel {
}
