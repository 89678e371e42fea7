package kd.bos.form.operate.interaction;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;

/** Stand-in for the host platform's InteractionHandler: the stand-in operation service never asks the user to go on, so there is nothing to ask. */
public class InteractionHandler {
    public static void doInteraction(IFormView view, OperationResult result, OperateOption option, ConfirmCallBackListener listener) {
    }
}
