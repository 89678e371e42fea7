/*
 * Deletes the records chosen on a bill or list page and then removes the attachments they carried.
 * Before the delete runs, beforeInvokeOperation loads each bill from cache and gathers its
 * attachment ids from head fields, entry rows and sub-entry rows. It stores them as JSON in the
 * shared OperateOption. After a successful delete, afterInvokeOperation reads that JSON back and
 * removes the attachments table by table. If the bill parameter enables soft delete on a suitable
 * basedata entity, both invoke paths go to SoftDeleteHandler. On a bill page, the next-operation
 * step blanks the model and closes the page, opens a new record or moves to the next or previous
 * record.
 */
package kd.bos.entity.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.operate.NavigationCache;
import kd.bos.list.IListView;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.SoftDeleteHandler;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class Delete extends DefaultEntityOperate {
    @Override
    public void initialize(Map<String, Object> map) {
        super.initialize(map);
        // Applied after the base initialization has read the operation map, so every delete
        // carries the Delete confirmation type.
        setConfirmTypes(ConfirmTypes.Delete);
    }

    @Override
    protected Set<Object> getOperateIds() {
        // Bill pages and lists without the focus scope keep the ids chosen by the base class
        // unchanged.
        Set<Object> res = super.getOperateIds();
        // With listDelScope "focus", a list deletes only its focused row, ignoring the selection;
        // a blank key yields an empty set, so nothing is deleted. A bill page deletes its bill.
        if (getView() instanceof IListView && "focus".equals(getParameter().get("listDelScope"))) {
            res = new HashSet<>();
            Object pkId = getListFocusRow().getPrimaryKeyValue();
            if (StringUtils.isBlank(pkId)) {
                return res;
            }
            res.add(pkId);
        }
        return res;
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult operationResult) {
        // Attachment ids are gathered only when the base checks pass, and here, before the records
        // are removed, because delAttachments needs them afterwards and reaches them only through
        // the operate option.
        boolean res = super.beforeInvokeOperation(operationResult);
        if (res) {
            OperateOption option = getOption();
            // Keyed by bill pk, e.g. bill 100 with a head attachment field on table T holding
            // attachments 7 and 8 gives
            // {100:[{isHead:true,isSubEntry:false,tableName:T,fid:100,attPkIds:[7,8]}]}.
            Map<Object, List<Map<String, Object>>> deleteAttachmentFieldIds = getDeleteAttachmentFieldIds();
            // The map is empty when the page yields no delete ids or the entity has no attachment
            // field; no variable is then set and delAttachments skips field cleanup.
            if (deleteAttachmentFieldIds.size() > 0) {
                // Option variables hold strings, so the map travels as JSON and is parsed again in
                // delAttachments.
                option.setVariableValue("deleteAttFieldIdsMap", JSON.toJSONString(deleteAttachmentFieldIds));
            }
            // attachment ids grouped by table name for each deleted bill
            Map<Object, Map<String, List<Long>>> mapBeforeDel = getDelAttachmentFieldIds();
            if (mapBeforeDel.size() > 0) {
                option.setVariableValue("delteAttFieldIdsMap", JSON.toJSONString(mapBeforeDel));
            }
        }
        return res;
    }

    /**
     * Adds one descriptor per row of the collection named by parent whose attachment field has
     * rows; rows without attachments add nothing. The row pk goes under fdetailid for a sub-entry
     * and under fentryid otherwise, which is what lets delAttachments pick the SUB_ENTRY or ENTRY
     * removal source.
     */
    private void setDeleteMap(String tableId, String attachmentKey, List<Map<String, Object>> list, IDataEntityType parent, DynamicObject dynamicObject, boolean subEntry) {
        // dynamicObject is the bill when parent is an entry, or one entry row when parent is a
        // sub-entry, so the named collection is always one level below it.
        DynamicObjectCollection entryParentCollection = dynamicObject.getDynamicObjectCollection(parent.getName());
        for (DynamicObject entryDynamicObject : entryParentCollection) {
            DynamicObjectCollection attachmentFileEntry = entryDynamicObject.getDynamicObjectCollection(attachmentKey);
            if (!CollectionUtils.isEmpty(attachmentFileEntry)) {
                Map<String, Object> objectMap = new HashMap<>();
                objectMap.put("isHead", false);
                objectMap.put("tableName", tableId);
                objectMap.put("isSubEntry", Boolean.valueOf(subEntry));
                if (subEntry) {
                    objectMap.put("fdetailid", entryDynamicObject.getPkValue());
                } else {
                    objectMap.put("fentryid", entryDynamicObject.getPkValue());
                }
                // Each attachment row points to its attachment through fbasedataid_id, read as a
                // long.
                List<Long> pIds = attachmentFileEntry.stream().map(e -> {
                    return Long.valueOf(e.getLong("fbasedataid_id"));
                }).collect(Collectors.toList());
                objectMap.put("attPkIds", pIds);
                list.add(objectMap);
            }
        }
    }

    /**
     * Same walk as setDeleteMap, but the ids are merged into one list per table and no owner row
     * ids are kept.
     */
    private void setDelMap(String tableId, String attachmentKey, Map<String, List<Long>> map, IDataEntityType parent, DynamicObject dynamicObject) {
        DynamicObjectCollection entryParentCollection = dynamicObject.getDynamicObjectCollection(parent.getName());
        for (DynamicObject entryDynamicObject : entryParentCollection) {
            DynamicObjectCollection attachmentFileEntry = entryDynamicObject.getDynamicObjectCollection(attachmentKey);
            if (!CollectionUtils.isEmpty(attachmentFileEntry)) {
                List<Long> pIds = attachmentFileEntry.stream().map(e -> {
                    return Long.valueOf(e.getLong("fbasedataid_id"));
                }).collect(Collectors.toList());
                // The first row with attachments on a table stores its list, and later rows append
                // to it, e.g. rows holding [1,2] and [3] on table T give T -> [1,2,3].
                List<Long> pkIds = map.get(tableId);
                if (CollectionUtils.isEmpty(pkIds)) {
                    map.put(tableId, pIds);
                } else {
                    pkIds.addAll(pIds);
                }
            }
        }
    }

    /**
     * Walks every field of the entity and, for each attachment field and each delete pk, appends
     * descriptors for the head field, each entry row or each sub-entry row, depending on the type
     * that owns the field.
     */
    private Map<Object, List<Map<String, Object>>> getDeleteAttachmentFieldIds() {
        String entityNumber = getEntityId();
        Map<Object, List<Map<String, Object>>> res = new HashMap<>();
        Map<String, IDataEntityProperty> propCollections = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> it = propCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDataEntityProperty> propMap = it.next();
            IDataEntityProperty property = propMap.getValue();
            // The property alias serves as the table name that batchRemoveAtt later receives.
            String tableId = property.getAlias();
            if (property instanceof IAttachmentProp) {
                String attachmentKey = property.getName();
                // Recomputed for every attachment field, so for list pages getOperateIds runs once
                // per such field.
                List<Object> delPKIds = getDelPKIds();
                for (Object pkid : delPKIds) {
                    // The list is created before the bill is loaded, so a bill that fails to load
                    // or has no attachments still appears with an empty list; delAttachments skips
                    // empty lists.
                    List<Map<String, Object>> list = res.computeIfAbsent(pkid, s -> {
                        return new ArrayList<>();
                    });
                    IDataEntityType parent = property.getParent();
                    if (parent instanceof MainEntityType) {
                        // A bill that cannot be loaded from cache is skipped for this field.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkid, entityNumber);
                        if (dynamicObject == null) {
                            continue;
                        } else {
                            DynamicObjectCollection attachmentFileEntry = dynamicObject.getDynamicObjectCollection(attachmentKey);
                            if (CollectionUtils.isEmpty(attachmentFileEntry)) {
                                continue;
                            } else {
                                Map<String, Object> headMap = new HashMap<>();
                                headMap.put("isHead", true);
                                headMap.put("isSubEntry", false);
                                headMap.put("tableName", tableId);
                                headMap.put("fid", pkid);
                                List<Long> pIds = attachmentFileEntry.stream().map(e -> {
                                    return Long.valueOf(e.getLong("fbasedataid_id"));
                                }).collect(Collectors.toList());
                                headMap.put("attPkIds", pIds);
                                list.add(headMap);
                            }
                        }
                    }
                    if (parent instanceof EntryType) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkid, entityNumber);
                        if (dynamicObject == null) {
                            continue;
                        } else {
                            // Sub-entry fields sit two levels down. The collection named by the
                            // sub-entry's parent entry is walked, and each entry row is handed to
                            // setDeleteMap with subEntry true.
                            if (parent instanceof SubEntryType) {
                                IDataEntityType entityParent = parent.getParent();
                                DynamicObjectCollection entryParentCollection = dynamicObject.getDynamicObjectCollection(entityParent.getName());
                                if (entryParentCollection.isEmpty()) {
                                    continue;
                                } else {
                                    for (DynamicObject object : entryParentCollection) {
                                        setDeleteMap(tableId, attachmentKey, list, parent, object, true);
                                    }
                                }
                            } else {
                                // Plain entry fields are read straight from the bill's entry
                                // collection.
                                setDeleteMap(tableId, attachmentKey, list, parent, dynamicObject, false);
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * The bill view gives only its current record, the list view gives the ids the delete runs on,
     * and any other view gives an empty list, which means no attachments are gathered.
     */
    private List<Object> getDelPKIds() {
        List<Object> res = new ArrayList<>();
        if (getView() instanceof IBillView) {
            res.add(getView().getModel().getDataEntity().getPkValue());
            return res;
        } else if (!(getView() instanceof IListView)) {
            return res;
        } else {
            // getOperateIds applies the focus-row scope, so list deletes gather attachments for
            // the same ids they delete.
            res.addAll(getOperateIds());
            return res;
        }
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        // Attachments are removed only when the whole operation succeeded and at least one pk was
        // deleted.
        if (opResult != null && opResult.isSuccess() && !opResult.getSuccessPkIds().isEmpty()) {
            delAttachments(opResult);
        }
        // The list selection is cleared whenever any row was deleted, even if other rows failed.
        if ((getView() instanceof IListView) && opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
            ((IListView) getView()).clearSelection();
        }
    }

    /**
     * First removes the attachments bound to each deleted bill itself, then uses the map saved in
     * beforeInvokeOperation to remove field attachments. Bills that failed to delete are not
     * looked up, so their attachments stay.
     */
    private void delAttachments(OperationResult opResult) {
        List<Object> successPkIds = opResult.getSuccessPkIds();
        String entityNumber = getEntityId();
        IAttachmentModelProxy attachmentModel = ServiceFactory.getService(IAttachmentModelProxy.class);
        IAttachmentFieldModelProxy attachmentFieldModel = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        // Runs for every successful pk even when no attachment map was saved.
        attachmentModel.batchRemove(entityNumber, successPkIds);
        String deleteAttFieldIdsMap = "";
        // attIdDelMap gathers every attachment pk per table. The other three maps gather the
        // owning bill, entry-row or sub-entry-row ids per table, one map for each removal source.
        Map<String, Set<Object>> attIdDelMap = new HashMap<>();
        Map<String, Set<Object>> fIdDelMap = new HashMap<>();
        Map<String, Set<Object>> entryIdDelMap = new HashMap<>();
        Map<String, Set<Object>> detailIdDelMap = new HashMap<>();
        OperateOption option = getOption();
        if (option.containsVariable("deleteAttFieldIdsMap")) {
            deleteAttFieldIdsMap = option.getVariableValue("deleteAttFieldIdsMap");
        }
        if (StringUtils.isNotBlank(deleteAttFieldIdsMap)) {
            // The JSON round trip may change a pk's type (a Long may come back as an Integer), so
            // the keys are read as text and each successful pk is looked up as text.
            Map<String, List<Map<String, Object>>> map = JSON.parseObject(deleteAttFieldIdsMap, new TypeReference<Map<String, List<Map<String, Object>>>>() {});
            for (Object successPkId : successPkIds) {
                List<Map<String, Object>> delList = map.get(String.valueOf(successPkId));
                if (!CollectionUtils.isEmpty(delList)) {
                    for (Map<String, Object> delMap : delList) {
                        // The casts rely on fastjson parsing the stored flags back as Boolean
                        // values.
                        boolean isHead = ((Boolean) delMap.get("isHead")).booleanValue();
                        boolean isSubEntry = ((Boolean) delMap.get("isSubEntry")).booleanValue();
                        String tableName = String.valueOf(delMap.get("tableName"));
                        // After parsing, the elements may be Integer rather than Long; genDelIdMap
                        // only handles them as Object.
                        List<Long> attPkIds = (List) delMap.get("attPkIds");
                        genDelIdMap(tableName, attPkIds, attIdDelMap);
                        if (isHead) {
                            Object fid = delMap.get("fid");
                            genDelIdMap(tableName, fid, fIdDelMap);
                        } else if (!isSubEntry) {
                            Object fentryid = delMap.get("fentryid");
                            genDelIdMap(tableName, fentryid, entryIdDelMap);
                        } else {
                            Object fdetailid = delMap.get("fdetailid");
                            genDelIdMap(tableName, fdetailid, detailIdDelMap);
                        }
                    }
                }
            }
            // One batchRemoveAtt call per table and source kind combines all deleted bills, e.g.
            // bills 1 and 2 holding attachments 5 and 6 on head table T give one call with
            // attachments {5,6} and owners {1,2}.
            for (Map.Entry<String, Set<Object>> fIdDelMapEntry : fIdDelMap.entrySet()) {
                String tableName = fIdDelMapEntry.getKey();
                Set<Object> billPkIds = fIdDelMapEntry.getValue();
                // Every table in fIdDelMap, entryIdDelMap or detailIdDelMap was also put into
                // attIdDelMap at the same time, so this lookup is never null.
                Set<Object> attPkIdsDel = attIdDelMap.get(tableName);
                attachmentFieldModel.batchRemoveAtt(entityNumber, tableName, attPkIdsDel.toArray(), billPkIds.toArray(), AttachmentRemoveSource.HEAD, true);
            }
            for (Map.Entry<String, Set<Object>> entryIdDelMapEntry : entryIdDelMap.entrySet()) {
                String tableName = entryIdDelMapEntry.getKey();
                Set<Object> entryIds = entryIdDelMapEntry.getValue();
                Set<Object> attPkIdsDel = attIdDelMap.get(tableName);
                attachmentFieldModel.batchRemoveAtt(entityNumber, tableName, attPkIdsDel.toArray(), entryIds.toArray(), AttachmentRemoveSource.ENTRY, true);
            }
            for (Map.Entry<String, Set<Object>> detailIdDelMapEntry : detailIdDelMap.entrySet()) {
                String tableName = detailIdDelMapEntry.getKey();
                Set<Object> detailIds = detailIdDelMapEntry.getValue();
                Set<Object> attPkIdsDel = attIdDelMap.get(tableName);
                attachmentFieldModel.batchRemoveAtt(entityNumber, tableName, attPkIdsDel.toArray(), detailIds.toArray(), AttachmentRemoveSource.SUB_ENTRY, true);
            }
        }
    }

    /**
     * Accepts either a single id or a list of ids and adds them to the set for the table; the set
     * drops ids that repeat across bills or rows.
     */
    private void genDelIdMap(String tableName, Object ids, Map<String, Set<Object>> delMap) {
        List<Object> idList = new ArrayList<>();
        if (ids instanceof List) {
            idList.addAll((List) ids);
        } else {
            idList.add(ids);
        }
        delMap.computeIfAbsent(tableName, s -> {
            return new HashSet<>();
        }).addAll(idList);
    }

    /**
     * Only bill pages navigate after a delete; on other views this step does nothing.
     */
    @Override
    protected void invokeNextOperation(OperationResult opResult) {
        if (getView() instanceof IBillView) {
            Object pkValue = getView().getModel().getDataEntity().getPkValue();
            // A blank record of the same type, holding only the deleted pk in id when that
            // property exists, is pushed into the bill model before the page moves on.
            DynamicObject blankObj = new DynamicObject(getView().getModel().getDataEntityType());
            if (blankObj.containsProperty("id")) {
                blankObj.set("id", pkValue);
            }
            ((IBillModel) getView().getModel()).push(blankObj);
            // The afterOperation parameter is compared without case: close closes the page, new
            // runs the new operation, and any other value, including none, tries next and then
            // previous.
            String nextOperationKey = (String) getParameter().get("afterOperation");
            if (StringUtils.equalsIgnoreCase("close", nextOperationKey)) {
                getView().close();
            } else if (StringUtils.equalsIgnoreCase("new", nextOperationKey)) {
                getView().invokeOperation("new");
            } else {
                doNext();
            }
            // The deleted pk is removed from the view's navigation cache after whichever branch
            // ran.
            NavigationCache.delPKValue(getView(), pkValue);
        }
    }

    /**
     * Tries the next record, then the previous one, and closes the page only when neither
     * operation succeeds.
     */
    private void doNext() {
        OperateOption nextOption = OperateOption.create();
        // Both navigation calls are marked with invokeAfterDelete set to the text true.
        nextOption.setVariableValue("invokeAfterDelete", String.valueOf(true));
        OperationResult toNextResult = getView().invokeOperation("next", nextOption);
        if (toNextResult.isSuccess()) {
            return;
        }
        OperateOption previousOption = OperateOption.create();
        previousOption.setVariableValue("invokeAfterDelete", String.valueOf(true));
        OperationResult toPreviousResult = getView().invokeOperation("previous", nextOption);
        if (toPreviousResult.isSuccess()) {
            return;
        }
        getView().close();
    }

    /**
     * Remote and local invocations take the same soft-delete branch, so which path runs does not
     * change the result.
     */
    @Override
    protected OperationResult remoteInvokeOperation(Object[] pkIds) {
        if (hasOpenSoftDelete()) {
            SoftDeleteHandler handler = new SoftDeleteHandler(getEntityId(), getOperateKey());
            return handler.process(getEntityId(), pkIds);
        }
        return super.remoteInvokeOperation(pkIds);
    }

    @Override
    protected OperationResult localInvokeOperation(Set<Object> operateIds) {
        if (hasOpenSoftDelete()) {
            SoftDeleteHandler handler = new SoftDeleteHandler(getEntityId(), getOperateKey());
            return handler.process(getEntityId(), operateIds.toArray());
        }
        return super.localInvokeOperation(operateIds);
    }

    /**
     * Soft delete needs all of these: a bill parameter exists, its type declares softdelete, that
     * value is true, the entity is basedata, and its enable field is a BillStatusProp. A basedata
     * entity whose enable field is not a BillStatusProp is hard deleted even with softdelete on.
     */
    private boolean hasOpenSoftDelete() {
        Optional<Object> softDelete = Optional.empty();
        DynamicObject obj = ParameterReader.getBillParameter(getEntityId());
        if (!(obj == null || obj.getDataEntityType() == null)) {
            boolean hasSoftDeleteParam = obj.getDataEntityType().getProperties().containsKey("softdelete");
            softDelete = hasSoftDeleteParam ? Optional.of(obj.get("softdelete")) : Optional.empty();
        }
        // The value is cast to Boolean, so the parameter must store softdelete as a boolean.
        if (!softDelete.isPresent() || !((Boolean) softDelete.get()).booleanValue()) {
            return false;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getEntityId());
        return (entityType instanceof BasedataEntityType) && (entityType.findProperty("enable") instanceof BillStatusProp);
    }

    @Override
    protected String getShowSuccessMsg() {
        if (getSuccessMsg() == null || StringUtils.isBlank(getSuccessMsg().toString())) {
            // A configured success message wins. Otherwise soft delete shows the generic Delete_0
            // text, and a hard delete fills Delete_1 with the operation name. The bill parameter
            // is read again on each call.
            return hasOpenSoftDelete() ? ResManager.loadKDString("操作成功。", "Delete_0", "bos-entity-business", new Object[0]) : String.format(ResManager.loadKDString("%s成功。", "Delete_1", "bos-entity-business", new Object[0]), getOperateName().toString());
        }
        return getSuccessMsg().toString();
    }

    /**
     * Builds, per delete pk, a map from table name to all attachment ids on that table. It has no
     * owner ids, and the result is stored under the delteAttFieldIdsMap variable.
     */
    private Map<Object, Map<String, List<Long>>> getDelAttachmentFieldIds() {
        String entityNumber = getEntityId();
        Map<Object, Map<String, List<Long>>> res = new HashMap<>();
        Map<String, IDataEntityProperty> propCollections = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> it = propCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDataEntityProperty> propMap = it.next();
            IDataEntityProperty property = propMap.getValue();
            String tableId = property.getAlias();
            if (property instanceof IAttachmentProp) {
                String attachmentKey = property.getName();
                List<Object> delPKIds = getDelPKIds();
                for (Object pkid : delPKIds) {
                    // Created before loading, so bills without attachments still map to an empty
                    // table map.
                    Map<String, List<Long>> map = res.computeIfAbsent(pkid, s -> {
                        return new HashMap<>();
                    });
                    IDataEntityType parent = property.getParent();
                    if (parent instanceof MainEntityType) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkid, entityNumber);
                        if (dynamicObject == null) {
                            continue;
                        } else {
                            DynamicObjectCollection attachmentFileEntry = dynamicObject.getDynamicObjectCollection(attachmentKey);
                            if (CollectionUtils.isEmpty(attachmentFileEntry)) {
                                continue;
                            } else {
                                List<Long> pIds = attachmentFileEntry.stream().map(e -> {
                                    return Long.valueOf(e.getLong("fbasedataid_id"));
                                }).collect(Collectors.toList());
                                // For a head field the table's list is replaced, not merged,
                                // unlike the entry branch in setDelMap.
                                map.put(tableId, pIds);
                            }
                        }
                    }
                    if (parent instanceof EntryType) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkid, entityNumber);
                        if (dynamicObject == null) {
                            continue;
                        } else if (parent instanceof SubEntryType) {
                            IDataEntityType entityParent = parent.getParent();
                            DynamicObjectCollection entryParentCollection = dynamicObject.getDynamicObjectCollection(entityParent.getName());
                            if (entryParentCollection.isEmpty()) {
                                continue;
                            } else {
                                for (DynamicObject object : entryParentCollection) {
                                    setDelMap(tableId, attachmentKey, map, parent, object);
                                }
                            }
                        } else {
                            setDelMap(tableId, attachmentKey, map, parent, dynamicObject);
                        }
                    }
                }
            }
        }
        return res;
    }
}
