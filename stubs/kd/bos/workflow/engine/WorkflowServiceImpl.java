package kd.bos.workflow.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.workflow.api.IWorkflowService;

/**
 * Stand-in for the host platform's workflow service: the host binds a process to an entity's
 * operation; the process then asks for the sensitive-field page or for the next assignee, until
 * the operation is re-run with the flag of the page that answered.
 */
public class WorkflowServiceImpl implements IWorkflowService {
    public static final String SENSITIVE = "sensitive";
    public static final String ASSIGN = "assign";
    private static final Map<String, String> processes = new ConcurrentHashMap<>();

    /** Host side: binds a process needing SENSITIVE or ASSIGN to the entity's operation; null unbinds it. */
    public static void bindProcess(String entityNumber, String operateKey, String need) {
        if (need == null) {
            processes.remove(entityNumber + "/" + operateKey);
        } else {
            processes.put(entityNumber + "/" + operateKey, need);
        }
    }

    /** True when the bound process asks for something; the result then says what and the operation does not run. */
    public static boolean asks(String entityNumber, String operateKey, OperateOption option, OperationResult result) {
        String need = processes.get(entityNumber + "/" + operateKey);
        if (SENSITIVE.equals(need) && !Boolean.parseBoolean(option.getVariableValue("WfSensitiveCallBackFlag", "false"))) {
            result.setSuccess(false);
            result.getCustomData().put("openSensitiveFieldPage", "true");
            result.getCustomData().put("sensitiveFieldInfos", "[{\"entity\":\"" + entityNumber + "\"}]");
            return true;
        }
        if (ASSIGN.equals(need) && !Boolean.parseBoolean(option.getVariableValue("wfAssignCallbackFlag", "false"))) {
            result.setSuccess(false);
            result.setNeedWfAssignPersons(true);
            result.getCustomData().put("procdefid", "proc_" + entityNumber);
            return true;
        }
        return false;
    }

    public FormShowParameter getAllowPersonParameter(Map<String, String> variables, DynamicObject dataEntity, CloseCallBack closeCallBack, String scene) {
        FormShowParameter parameter = "pc".equals(scene) ? new FormShowParameter() : new MobileFormShowParameter();
        parameter.setFormId("wf_assignnextperson");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("procdefid", variables.get("procdefid"));
        parameter.setCustomParam("taskdefinitionkey", "usertask_" + dataEntity.getPkValue());
        return parameter;
    }
}
