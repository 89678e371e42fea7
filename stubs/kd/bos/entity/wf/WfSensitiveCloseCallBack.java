package kd.bos.entity.wf;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;

/** Stand-in for the host platform's WfSensitiveCloseCallBack: when the workflow page closes, re-runs the cached operation with WfSensitiveCallBackFlag. */
public class WfSensitiveCloseCallBack implements ICloseCallBack {
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        IFormView view = e.getView();
        IPageCache cache = view.getPageCache();
        OperateOption option = OperateOption.create();
        String variables = cache.get("optionVariables");
        if (variables != null) {
            JSON.parseObject(variables, Map.class).forEach((k, v) -> option.setVariableValue((String) k, (String) v));
        }
        option.setVariableValue(flag(), "true");
        if (e.getReturnData() != null) {
            option.setVariableValue("wfReturnData", JSON.toJSONString(e.getReturnData()));
        }
        view.invokeOperation(cache.get("operateKey"), option);
    }

    /** The option variable that tells the re-run operation this page has answered. */
    protected String flag() {
        return "WfSensitiveCallBackFlag";
    }
}
