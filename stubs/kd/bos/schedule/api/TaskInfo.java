package kd.bos.schedule.api;

/** Stand-in for the host platform's TaskInfo: a dispatched task's id, status and progress. */
public class TaskInfo {
    private String id;
    private volatile String status = "RUNNING";
    private volatile int progress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status);
    }
}
