package kd.bos.mservice.attachment;

/** Stand-in for the host platform's AttachmentRemoveSource: the level whose attachment files are removed. */
public enum AttachmentRemoveSource {
    HEAD, ENTRY, SUB_ENTRY
}
