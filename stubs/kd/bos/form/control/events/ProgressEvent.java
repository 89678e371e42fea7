package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the host platform's ProgressEvent: one tick of a progress bar and the progress to show. */
public class ProgressEvent extends EventObject {
    private Integer progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
