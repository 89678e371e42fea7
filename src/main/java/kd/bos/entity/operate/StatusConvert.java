/*
 * Status change operation that, for enable changes, stops the run when every targeted record is in
 * the entity's soft-delete list. In that case it reports a fatal validation error to the view; all
 * other cases go on to the base checks.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.list.IListView;
import kd.bos.servicehelper.basedata.SoftDeleteHandler;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class StatusConvert extends DefaultEntityOperate{

    /**
     * 操作执行前
     *
     * @param result 操作结果
     * @return 是否继续执行
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // 启用时，待删除（已进入软删除）数据不做启用数据处理
        if(isEnableOp() && existSoftDeleteRecord()) {
        	String msg = ResManager.loadKDString("数据删除中，不允许改变状态。", "StatusConvert_0", "bos-entity-business", new Object[0]);

    		ValidateResult validateResult = new ValidateResult();
        	// A single fatal error is recorded under the softdelete key; it is not tied to any
        	// particular row.
        	ValidationErrorInfo info = new ValidationErrorInfo("", "", 0 , 0, "001", "", msg, ErrorLevel.FatalError);
        	validateResult.addErrorInfo(info);

        	// The result is marked failed and shown before returning false, so the user sees why
        	// nothing changed.
        	result.setSuccess(false);
        	result.getValidateResult().addValidateError("softdelete", validateResult);

        	//显示提示到界面
        	getView().showOperationResult(result);
        	return false;
        }
        return super.beforeInvokeOperation(result);
    }

    private boolean isEnableOp(){
		Map<String,Object> parameter = this.getParameter();
		if(parameter == null)
			return false;
		// Enable is recognised by the statusProp parameter equalling enable, ignoring case; a null
		// parameter map means it is not enable.
		String statusFieldKey = (String)parameter.get("statusProp");
		return StringUtils.equalsIgnoreCase("enable",statusFieldKey);
	}

    private boolean existSoftDeleteRecord(){
    	List<Object> records = SoftDeleteHandler.getSoftDeleteRecords(this.getEntityId());
    	// An empty soft-delete list returns at once, without reading the selection.
    	if(records.isEmpty()) return false;

    	List<Object> pks = new ArrayList<>();
    	// Keys come from the list selection or, on a bill view, from the shown bill's primary key;
    	// other views give no keys and so never block.
    	if(this.getView() instanceof IListView) {
    		ListSelectedRowCollection cols = this.getListSelectedData();
    		for(ListSelectedRow row : cols) {
    			pks.add(row.getPrimaryKeyValue());
    		}
    	} else if(this.getView() instanceof IBillView) {
    		BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
    		pks.add(param.getPkId());
    	}

    	if(pks.isEmpty()) return false;

    	// Blocks only when all targeted keys are soft-deleted. For example, selecting keys 1 and 2
    	// with only 1 soft-deleted gives false, and the enable goes ahead.
    	return records.containsAll(pks);
    }

}
