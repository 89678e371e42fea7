package kd.bos.entity.datamodel;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's IBillModel: a bill's model that reloads fields from the store. */
public interface IBillModel extends IDataModel {
    void syncDataFromDB(Set<String> fieldKeys);

    void push(DynamicObject dataEntity);
}
