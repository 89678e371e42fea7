/*
 * Both entry points lead into invoke: the pk overload loads each pk first, invoke skips any that
 * loads as null, and those pks are reported as errors afterwards. invoke snapshots each record's
 * stored state in before, keyed by pk, before changing it; any pk not stored before the call gets
 * a null snapshot, so rollback deletes it. The static lastModifyTime puts each stamp at least one
 * millisecond after the previous one, so two saves in the same millisecond still get distinct
 * modify times for DataVersionChangeValidator to compare. The uniqueness check skips the record's
 * own pk by comparing string forms, and compares referenced records by pk.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.engine.WorkflowServiceImpl;

/**
 * Stand-in for the host platform's operation service, on the in-memory store: "save" and "draft"
 * store the records (a new pk when empty; save first refuses a record whose unique field group,
 * named by the operation's "uniqueGroups", is already stored), "delete" removes them, and any other
 * operation runs on stored records, setting the status field its parameter statusProp/value names.
 * A workflow process bound to the entity may first ask for what it needs. One call is one unit: when
 * it throws, the store gets back what it held for each record the call changed; when it succeeds,
 * the temporary files the option's "AttachmentPanel" names are bound to the stored pk.
 */
public class OperationServiceImpl {
    private static long lastModifyTime;

    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        String entityNumber = dataEntities[0].getDynamicObjectType().getName();
        return invoke(entityNumber, operateKey, dataEntities, option);
    }

    public OperationResult localInvokeOperation(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] dataEntities = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            dataEntities[i] = ORM.load(entityNumber, pks[i]);
        }
        OperationResult result = invoke(entityNumber, operateKey, dataEntities, option);
        for (int i = 0; i < pks.length; i++) {
            if (dataEntities[i] == null) {
                fail(result, pks[i], String.format("数据不存在或已被删除：%s", pks[i]));
            }
        }
        return result;
    }

    private static void fail(OperationResult result, Object pk, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setPkValue(pk);
        error.setLevel(ErrorLevel.Error);
        error.setMessage(message);
        result.addErrorInfo(error);
        result.setSuccess(false);
    }

    @SuppressWarnings("unchecked")
    private synchronized OperationResult invoke(String entityNumber, String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(entityNumber, operateKey);
        if (WorkflowServiceImpl.asks(entityNumber, operateKey, option, result)) {
            return result;
        }
        String type = (String) opMeta.get("type");
        Map<String, Object> parameter = (Map<String, Object>) opMeta.getOrDefault("parameter", new java.util.HashMap<>());
        Map<Object, DynamicObject> before = new LinkedHashMap<>();
        try {
            for (DynamicObject dataEntity : dataEntities) {
                if (dataEntity == null) {
                    continue;
                }
                Object pk = dataEntity.getPkValue();
                if (pk != null && !before.containsKey(pk)) {
                    before.put(pk, ORM.load(entityNumber, pk));
                }
                if ("save".equals(type) || "draft".equals(type)) {
                    if ("save".equals(type) && !unique(dataEntity, (List<List<String>>) opMeta.get("uniqueGroups"), result)) {
                        continue;
                    }
                    stamp(dataEntity);
                    Object saved = ORM.save(dataEntity);
                    before.putIfAbsent(saved, null);
                    result.getSuccessPkIds().add(saved);
                } else if ("delete".equals(type)) {
                    if (ORM.delete(entityNumber, pk)) {
                        result.getSuccessPkIds().add(pk);
                    } else {
                        fail(result, pk, String.format("数据不存在或已被删除：%s", pk));
                    }
                } else {
                    DynamicObject stored = pk == null ? null : ORM.load(entityNumber, pk);
                    if (stored == null) {
                        fail(result, pk, String.format("数据不存在或已被删除：%s", pk));
                        continue;
                    }
                    setStatus((String) parameter.get("statusProp"), (String) parameter.get("value"), stored, dataEntity);
                    ORM.save(stored);
                    result.getSuccessPkIds().add(pk);
                }
            }
        } catch (RuntimeException e) {
            before.forEach((pk, stored) -> {
                if (stored == null) {
                    ORM.delete(entityNumber, pk);
                } else {
                    ORM.save(stored);
                }
            });
            throw e;
        }
        String attachments = option.getVariableValue("AttachmentPanel", null);
        if (attachments != null && !result.getSuccessPkIds().isEmpty()) {
            ((AttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class)).saveTempAttachments(entityNumber,
                    result.getSuccessPkIds().get(0), JSON.parseObject(attachments).getJSONObject("AttachmentInfo"));
        }
        return result;
    }

    /** Sets the status on the stored record and on the one the caller passed, as a local call changes its records. */
    private static void setStatus(String statusProp, String value, DynamicObject... records) {
        if (statusProp == null || value == null) {
            return;
        }
        Date now = new Date();
        for (DynamicObject record : records) {
            record.set(statusProp, value);
            IDataEntityProperty property = record.getDynamicObjectType().getProperties().get(statusProp);
            if (property instanceof BillStatusProp && ((BillStatusProp) property).getStatusItem(value) != null) {
                BillStatusProp.StatusItemPro item = ((BillStatusProp) property).getStatusItem(value);
                if (item.getOperationerKey() != null) {
                    record.set(item.getOperationerKey(), RequestContext.get().getCurrUserId());
                }
                if (item.getOperationDateKey() != null) {
                    record.set(item.getOperationDateKey(), now);
                }
            }
        }
        stamp(records);
    }

    /** Sets the modifier and a modify time later than any given before. */
    private static void stamp(DynamicObject... records) {
        lastModifyTime = Math.max(System.currentTimeMillis(), lastModifyTime + 1);
        for (DynamicObject record : records) {
            for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
                if (property instanceof ModifyDateProp) {
                    record.set(property.getName(), new Date(lastModifyTime));
                } else if (property instanceof ModifierIdProp) {
                    record.set(property.getName(), RequestContext.get().getCurrUserId());
                }
            }
        }
    }

    /** False, with a GroupFieldsUniqueValidateResult, when another stored record has the same values in one of the groups. */
    private static boolean unique(DynamicObject dataEntity, List<List<String>> groups, OperationResult result) {
        if (groups == null) {
            return true;
        }
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean unique = true;
        for (List<String> group : groups) {
            for (Object pk : ORM.pks(entityNumber)) {
                DynamicObject stored = ORM.load(entityNumber, pk);
                if (Objects.equals(String.valueOf(pk), String.valueOf(dataEntity.getPkValue())) || !sameValues(stored, dataEntity, group)) {
                    continue;
                }
                GroupFieldsUniqueValidateResult validateResult = new GroupFieldsUniqueValidateResult();
                List<String> captions = new ArrayList<>();
                for (String key : group) {
                    captions.add(type.findProperty(key).getDisplayName().toString());
                }
                validateResult.setFieldKeys(new ArrayList<>(group));
                validateResult.setFieldCaptions(captions);
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(dataEntity.getPkValue());
                error.setMessage("唯一性校验:“" + String.join("”+“", captions) + "”值已存在。");
                validateResult.addErrorInfo(error);
                result.getValidateResult().addValidateError("unique", validateResult);
                result.setSuccess(false);
                unique = false;
                break;
            }
        }
        return unique;
    }

    private static boolean sameValues(DynamicObject a, DynamicObject b, List<String> keys) {
        for (String key : keys) {
            Object x = a.get(key);
            Object y = b.get(key);
            x = x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x;
            y = y instanceof DynamicObject ? ((DynamicObject) y).getPkValue() : y;
            if (!Objects.equals(x, y)) {
                return false;
            }
        }
        return true;
    }
}
