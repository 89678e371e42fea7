package kd.bos.entity.cache;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/** Stand-in for the host platform's TableModelCache: tells the save which page's table model it comes from. */
public class TableModelCache {
    private final String pageId;

    public TableModelCache(IRefrencedataProvider provider, IDataEntityType type, String pageId) {
        this.pageId = pageId;
    }

    public void setSaveOption(OperateOption option) {
        option.setVariableValue("tablemodel_pageid", pageId);
    }
}
