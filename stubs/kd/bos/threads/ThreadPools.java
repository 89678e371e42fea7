/*
 * All threads are daemon threads named after the given name.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Stand-in for the host platform's ThreadPools: real fixed pools of daemon threads. */
public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, daemon(name));
        return executor::execute;
    }

    public static void executeOnce(String name, Runnable task) {
        daemon(name).newThread(task).start();
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
