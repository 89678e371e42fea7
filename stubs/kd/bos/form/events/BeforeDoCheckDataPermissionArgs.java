package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the host platform's BeforeDoCheckDataPermissionArgs: list plug-ins may cancel or skip the data permission check. */
public class BeforeDoCheckDataPermissionArgs extends EventObject {
    private ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    private String cancelMessage;
    private boolean skipCheckDataPermission;

    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public boolean isSkipCheckDataPermission() {
        return skipCheckDataPermission;
    }

    public void setSkipCheckDataPermission(boolean skipCheckDataPermission) {
        this.skipCheckDataPermission = skipCheckDataPermission;
    }
}
