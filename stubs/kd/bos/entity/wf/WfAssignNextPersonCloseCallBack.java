package kd.bos.entity.wf;

/** Stand-in for the host platform's WfAssignNextPersonCloseCallBack: when the assignee page closes, re-runs the cached operation with wfAssignCallbackFlag. */
public class WfAssignNextPersonCloseCallBack extends WfSensitiveCloseCallBack {
    @Override
    protected String flag() {
        return "wfAssignCallbackFlag";
    }
}
