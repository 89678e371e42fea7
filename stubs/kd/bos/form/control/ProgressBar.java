package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** Stand-in for the host platform's ProgressBar: the client ticks a started bar; each tick asks the listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        record("start", true);
    }

    public void stop() {
        started = false;
        record("stop", true);
    }

    /** Host side: one tick of a started bar; returns the percent shown. */
    public int tick() {
        if (!started) {
            return percent;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        if (event.getProgress() != null) {
            percent = event.getProgress();
            record("setPercent", percent);
        }
        return percent;
    }
}
