package kd.bos.form;

/** Stand-in for the host platform's ConfirmCallBackListener: the callback id and the object answered when a confirm closes. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object target;

    public ConfirmCallBackListener(String callBackId, Object target) {
        this.callBackId = callBackId;
        this.target = target;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getTarget() {
        return target;
    }
}
