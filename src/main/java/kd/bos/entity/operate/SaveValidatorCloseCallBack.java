/*
 * Close callback for the save validator dialog. When the dialog returns opType refresh to a bill
 * view, it runs the entity's refresh operation, but only if that operation is configured with type
 * refresh.
 */
package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillView;

/**
 * 保存校验关闭返回
 *
 */
public class SaveValidatorCloseCallBack implements ICloseCallBack
{

    /**
     * Action id shared by the dialog opener and Save.confirmCallBack.
     */
    public static final String REFRESHCALLBACKID = "savevalidator_refreshactionid";

    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        if(!REFRESHCALLBACKID.equals(e.getActionId()))
        {
            return;
        }
        // Views other than BillView, and dialogs closed without return data, are ignored.
        if(!(e.getView() instanceof BillView) || e.getReturnData() == null)
        {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>)e.getReturnData();
        if(StringUtils.equals("refresh",result.get("opType")))
        {
            invokeRefreshOperate((BillView)e.getView());
        }

    }

    /**
     * 调用刷新操作
     * @param billView 单据视图
     */
    private void invokeRefreshOperate(BillView billView)
    {
        FormShowParameter fsp = billView.getFormShowParameter();
        String entityNum = fsp.getFormConfig().getEntityTypeId();

        boolean canRun;
        try
        {
            // Any exception from the metadata lookup makes the refresh not runnable instead of
            // propagating.
            Map<String, Object> opMetas = EntityMetadataCache.getDataEntityOperate(entityNum, "refresh");
            // The key refresh must map to an operation whose type is also refresh, compared
            // case-insensitively; a missing type becomes empty and fails the check.
            canRun =  StringUtils.equalsIgnoreCase("refresh", opMetas.getOrDefault("type", "").toString());
        }
        catch(Exception exp)
        {
            canRun = false;
        }
        if(canRun)
        {
            billView.invokeOperation("refresh");
        }
    }
    
}
