package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the host platform's BeforeClosedEvent: a plug-in may cancel the close. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
