package kd.bos.entity;

/** Stand-in for the host platform's AppInfo: an application and whether all users have it. */
public class AppInfo {
    private final boolean allUserApp;

    public AppInfo(boolean allUserApp) {
        this.allUserApp = allUserApp;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }
}
