/*
 * Describes one rule trigger passed to RuleContainer.raise. The entity type's name selects which
 * rules run, and the rows are copied into the execution context. The constructor that takes the
 * rows first always builds a FieldChanged source and records the field key, which raise matches
 * against each rule's fields list. A source built with the other constructor keeps fieldKey null.
 */
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * 一次规则触发的来源：事件类型、触发的行及其实体类型，字段改变时还有改变的字段
 */
public class RaiseEventSource {

    private final RaiseEventType eventType;

    private final List<RowDataEntity> rowDataEntities;

    private final IDataEntityType entityType;

    /**
     * Not final, because only the field-change constructor sets it after delegating to the main
     * constructor.
     */
    private String fieldKey;

    public RaiseEventSource(RaiseEventType eventType, List<RowDataEntity> rowDataEntities, IDataEntityType entityType) {
        this.eventType = eventType;
        this.rowDataEntities = rowDataEntities;
        this.entityType = entityType;
    }

    /** A field change: the key of the changed field. */
    public RaiseEventSource(List<RowDataEntity> rowDataEntities, IDataEntityType entityType, String fieldKey) {
        this(RaiseEventType.FieldChanged, rowDataEntities, entityType);
        this.fieldKey = fieldKey;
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

    public String getFieldKey() {
        return fieldKey;
    }
}
