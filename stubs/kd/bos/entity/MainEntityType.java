package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ModifyDateProp;

/** Stand-in for the host platform's MainEntityType: the header type of a bill or base data entity. */
public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public IDataEntityProperty getModifyTimeProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof ModifyDateProp) {
                return property;
            }
        }
        return null;
    }
}
