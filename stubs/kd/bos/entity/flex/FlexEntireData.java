package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the host platform's FlexEntireData: the values of one flex field, saved under an id. */
public class FlexEntireData {
    private long id;
    private DynamicObject flexData;

    public void setFlexData(IDataEntityType type, DynamicObject flexData) {
        this.flexData = flexData;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String concatFlexData() {
        return flexData == null ? "" : String.valueOf(flexData.getPkValue());
    }
}
