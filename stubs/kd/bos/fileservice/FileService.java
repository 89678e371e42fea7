package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's FileService: an in-memory file store by path. */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public void upload(String path, byte[] content) {
        files.put(path, content);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
