package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.orm.ORM;

/**
 * Stand-in for the host platform's bill and form model: holds one record of the view, its entry
 * rows and current rows, raises the form rules on each field change and reloads from the store.
 * As default value provider, a delegate org defaults to the value of the org its relation names.
 */
public class DataModel implements IBillModel, IRefrencedataProvider, IDefValueProvider {
    private final MainEntityType type;
    private final IFormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;
    private boolean dataChanged;

    public DataModel(MainEntityType type, IFormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
        dataChanged = false;
    }

    public void load(Object pkValue) {
        DynamicObject stored = ORM.load(type.getName(), pkValue);
        if (stored == null) {
            throw new IllegalStateException(type.getName() + " " + pkValue + " is not stored");
        }
        dataEntity = stored;
        dataChanged = false;
    }

    public void push(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The record holding the property's value: the header, or the entry (sub-entry) row given or current. */
    private DynamicObject rowOf(IDataEntityProperty property, int rowIndex, int parentRowIndex) {
        IDataEntityType owner = property.getParent();
        if (owner instanceof SubEntryType) {
            String entryKey = owner.getParent().getName();
            DynamicObject entryRow = getEntryEntity(entryKey).get(parentRowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : parentRowIndex);
            DynamicObjectCollection rows = entryRow.getDynamicObjectCollection(owner.getName());
            return rows.get(rowIndex < 0 ? getEntryCurrentRowIndex(owner.getName()) : rowIndex);
        }
        if (owner instanceof EntryType) {
            return getEntryEntity(owner.getName()).get(rowIndex < 0 ? getEntryCurrentRowIndex(owner.getName()) : rowIndex);
        }
        return dataEntity;
    }

    private IDataEntityProperty field(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return property;
    }

    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    public Object getValue(String name, int rowIndex) {
        return getValue(name, rowIndex, -1);
    }

    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        IDataEntityProperty property = field(name);
        return rowOf(property, rowIndex, parentRowIndex).get(property);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        IDataEntityProperty property = field(name);
        DynamicObject row = rowOf(property, rowIndex, parentRowIndex);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = ORM.load(((BasedataProp) property).getComplexType().getName(), value);
        }
        row.set(property.getName(), value);
        dataChanged = true;
        int index = row == dataEntity ? 0 : (rowIndex < 0 ? getEntryCurrentRowIndex(property.getParent().getName()) : rowIndex);
        List<RowDataEntity> rows = new ArrayList<>();
        rows.add(new RowDataEntity(index, parentRowIndex, row));
        // This stub raises only the form rules here, even between beginInit and endInit; in the
        // platform's model, setValue also calls the form plugins' propertyChanged, and a value set
        // between beginInit and endInit raises no change events.
        raise(new RaiseEventSource(rows, property.getParent(), property.getName()));
    }

    /** Runs the form's rules on the rows, when the view has a rule container. */
    @SuppressWarnings("unchecked")
    public void raise(RaiseEventSource source) {
        RuleContainer<FormRuleExecuteContext> rules = getService(RuleContainer.class);
        if (rules != null) {
            rules.raise(source, new FormRuleExecuteContext(view));
        }
    }

    /** Drops entry rows whose fields are all empty. */
    public void clearNoDataRow() {
        for (ICollectionProperty entry : type.getProperties().getCollectionProperties(true)) {
            getEntryEntity(entry.getName()).removeIf(row -> {
                for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                    if (property instanceof FieldProp && !((FieldProp) property).isPrimaryKey()
                            && !((FieldProp) property).getValueComparator().compareValue(row.get(property))) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty entry = getProperty(entryKey);
        if (entry == null) {
            return null;
        }
        if (entry.getParent() instanceof EntryType) {
            return rowOf(entry, -1, -1).getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    public <T> T getService(Class<T> serviceType) {
        if (serviceType.isInstance(this)) {
            return serviceType.cast(this);
        }
        return view == null ? null : view.getService(serviceType);
    }

    /**
     * This stub only passes beginInit and endInit on to the record and never checks them when a
     * value is set; in the platform's model, the two calls mark a span in which setValue fires no
     * change events.
     */
    public void beginInit() {
        dataEntity.beginInit();
    }

    public void endInit() {
        dataEntity.endInit();
    }

    /** Copies the named fields (header fields, entry fields row by row) from the stored record. */
    public void syncDataFromDB(Set<String> fieldKeys) {
        DynamicObject stored = ORM.load(type.getName(), dataEntity.getPkValue());
        if (stored == null) {
            return;
        }
        for (String key : fieldKeys) {
            IDataEntityProperty property = getProperty(key);
            if (property == null) {
                continue;
            }
            if (property.getParent() instanceof EntryType && !(property.getParent() instanceof SubEntryType)) {
                String entryKey = property.getParent().getName();
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection storedRows = stored.getDynamicObjectCollection(entryKey);
                for (int i = 0; i < rows.size() && i < storedRows.size(); i++) {
                    rows.get(i).set(key, storedRows.get(i).get(key));
                }
            } else if (property.getParent() == type) {
                dataEntity.set(key, stored.get(key));
            }
        }
        dataEntity.getDataEntityState().setFromDatabase(true);
    }

    /** The delegate org defaults to the value of the org field its first relation names, in the same row or the header. */
    public Object getOrgDefValue(IDataModel model, OrgProp orgProp, ChangeData changeData) {
        String orgField = orgProp.getOrgRelation().get(0).getOrg().getNumber();
        IDataEntityProperty source = getProperty(orgField);
        if (source.getParent() == type) {
            return model.getValue(orgField);
        }
        return changeData.getDataEntity().get(orgField);
    }
}
