package kd.bos.url;

/** Stand-in for the host platform's UrlService: attachment URLs on the base URL of the setting attachment.baseurl. */
public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return System.getProperty("attachment.baseurl", "http://localhost:8080/ierp") + "/attachment/download.do?path=" + path;
    }
}
