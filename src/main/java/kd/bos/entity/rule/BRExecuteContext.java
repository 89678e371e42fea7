/*
 * Carries the data model to business rule actions, together with the rows and event type.
 * RuleContainer.raise writes both of these into the context before running any rule, so each raise
 * overwrites what an earlier one left.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * 业务规则执行上下文：数据模型、触发规则的行，以及本次触发的事件类型
 */
public class BRExecuteContext {

    /**
     * 本次触发规则的事件类型
     */
    public RaiseEventType _raiseEventTypeFlag;

    private final IDataModel model;

    /**
     * Starts as an empty list, so reading it before any raise gives no rows instead of null.
     * setDataEntities may still replace it with null.
     */
    private List<RowDataEntity> dataEntities = new ArrayList<>();

    public BRExecuteContext(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<RowDataEntity> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
