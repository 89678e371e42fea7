/*
 * Combines a save with a following new. It remembers the operation key and type it was configured
 * with, re-initialises itself with the entity's save operation metadata before running, and opens
 * a new record after a successful save. It refuses to run on list views.
 */
package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.ICombinOperate;
import kd.bos.list.IListView;
import kd.sdk.annotation.SdkPublic;

/**
 * 保存并新增操作类
 */
@SdkPublic
public class SaveAndNew extends Save implements ICombinOperate {

    /**
     * Set in initialize, before execute may swap the metadata, so it keeps the save-and-new
     * identity.
     */
    private String oriOperateType;

    private String oriOperateKey;

    @Override
    public String getOriOperateKey() {
        return this.oriOperateKey;
    }

    public String getOriOperateType() {
        return this.oriOperateType;
    }

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        this.oriOperateKey = getOperateKey();
        this.oriOperateType = getType();
    }

    @Override
    public OperationResult execute() {
        // 由保存并新增操作变更为保存操作
        String saveOpKey = this.getSaveOpKey();
        if (StringUtils.isNotBlank(saveOpKey)) {
            // The original key travels in the option as oriOperationKey. If the entity has no save
            // operation configured, the combined operation runs with its own metadata.
            getOption().setVariableValue("oriOperationKey", this.getOperateKey());
            Map<String, Object> saveOpMeta = EntityMetadataCache.getDataEntityOperate(this.getEntityId(), saveOpKey);
            // Calls the parent initialize directly, so the key and type change while the ori
            // fields stay as captured.
            super.initialize(saveOpMeta);
        }
        return super.execute();
    }

    /**
     * 操作执行前
     *
     * @param opResult 操作结果
     * @return 是否继续执行
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        if (getView() instanceof IListView) {
            getView().showTipNotification(
                    ResManager.loadKDString("本操作不能在列表上执行！", "SaveAndNew_0", "bos-entity-business", new Object[0]));
            return false;
        }
        return super.beforeInvokeOperation(opResult);
    }

    @Override
    protected void invokeNextOperation(OperationResult opResult) {
        // Unlike Save, no user options or base follow-up are consulted; a failed save chains
        // nothing.
        if (opResult != null && opResult.isSuccess()) {
            getView().invokeOperation("new");
        }
    }

    /**
     * 获取实体的保存操作标识，未配置时返回 null
     */
    private String getSaveOpKey() {
        Operations operations = EntityMetadataCache.getDataEntityOperations(this.getEntityId());
        // A blank save key is returned as null.
        if (StringUtils.isBlank(operations.getSave())) {
            return null;
        }
        return operations.getSave();
    }

}
