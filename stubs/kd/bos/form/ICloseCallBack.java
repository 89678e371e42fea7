package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Stand-in for the host platform's ICloseCallBack: runs when a child form closes. */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
