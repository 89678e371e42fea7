package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform's IDataEntityProperty: one property of an entity type. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();

    Class<?> getPropertyType();

    Object getValueFast(Object dataEntity);
}
