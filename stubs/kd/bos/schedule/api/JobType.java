package kd.bos.schedule.api;

/** Stand-in for the host platform's JobType: when a job runs. */
public enum JobType {
    REALTIME
}
