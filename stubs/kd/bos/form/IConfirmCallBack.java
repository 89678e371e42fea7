package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/** Stand-in for the host platform's IConfirmCallBack: runs when a confirm is answered. */
public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
