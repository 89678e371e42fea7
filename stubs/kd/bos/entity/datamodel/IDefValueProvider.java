package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.OrgProp;

/** Stand-in for the host platform's IDefValueProvider: default values of a model's fields. */
public interface IDefValueProvider {
    Object getOrgDefValue(IDataModel model, OrgProp orgProp, ChangeData changeData);
}
