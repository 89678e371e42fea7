package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;

/** Stand-in for the host platform's IWorkflowService: the workflow pages an operation may need. */
public interface IWorkflowService {
    FormShowParameter getAllowPersonParameter(Map<String, String> variables, DynamicObject dataEntity, CloseCallBack closeCallBack, String scene);
}
