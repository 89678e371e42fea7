package kd.bos.fileservice;

/** Stand-in for the host platform's FileServiceFactory: the attachment and image file stores. */
public class FileServiceFactory {
    private static final FileService attachments = new FileService();
    private static final FileService images = new FileService();

    public static FileService getAttachmentFileService() {
        return attachments;
    }

    public static FileService getImageFileService() {
        return images;
    }
}
