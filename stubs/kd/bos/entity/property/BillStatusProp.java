package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's BillStatusProp: a status field with its status items. */
public class BillStatusProp extends FieldProp {
    private final List<StatusItemPro> statusItems = new ArrayList<>();

    public BillStatusProp(String name) {
        super(name, String.class);
    }

    public List<StatusItemPro> getStatusItems() {
        return statusItems;
    }

    /** A new record starts in the first status. */
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return statusItems.isEmpty() ? null : statusItems.get(0).getValue();
    }

    public StatusItemPro getStatusItem(String value) {
        for (StatusItemPro item : statusItems) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** One status value with the fields that record who set it and when. */
    public static class StatusItemPro {
        private final String value;
        private final String operationerKey;
        private final String operationDateKey;

        public StatusItemPro(String value, String operationerKey, String operationDateKey) {
            this.value = value;
            this.operationerKey = operationerKey;
            this.operationDateKey = operationDateKey;
        }

        public String getValue() {
            return value;
        }

        public String getOperationerKey() {
            return operationerKey;
        }

        public String getOperationDateKey() {
            return operationDateKey;
        }
    }
}
