package kd.bos.threads;

/** Stand-in for the host platform's ThreadPool: runs tasks on its threads. */
public interface ThreadPool {
    void execute(Runnable task);
}
