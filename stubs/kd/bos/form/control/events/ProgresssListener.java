package kd.bos.form.control.events;

/** Stand-in for the host platform's ProgresssListener: called on each tick of a progress bar. */
public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
