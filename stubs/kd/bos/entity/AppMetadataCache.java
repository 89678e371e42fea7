package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's AppMetadataCache: applications the host registers, by id. */
public class AppMetadataCache {
    private static final Map<String, AppInfo> apps = new HashMap<>();

    public static AppInfo getAppInfo(String appId) {
        return apps.get(appId);
    }

    public static void register(String appId, AppInfo app) {
        apps.put(appId, app);
    }
}
