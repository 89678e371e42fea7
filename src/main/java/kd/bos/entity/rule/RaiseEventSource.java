package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * 一次规则触发的来源：事件类型、触发的行及其实体类型
 */
public class RaiseEventSource {

    private final RaiseEventType eventType;

    private final List<RowDataEntity> rowDataEntities;

    private final IDataEntityType entityType;

    public RaiseEventSource(RaiseEventType eventType, List<RowDataEntity> rowDataEntities, IDataEntityType entityType) {
        this.eventType = eventType;
        this.rowDataEntities = rowDataEntities;
        this.entityType = entityType;
    }

    public RaiseEventType getEventType() {
        return eventType;
    }

    public List<RowDataEntity> getRowDataEntities() {
        return rowDataEntities;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }
}
