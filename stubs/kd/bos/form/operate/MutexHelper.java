package kd.bos.form.operate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * Stand-in for the host platform's MutexHelper: in-memory locks per entity and pk, each held by a
 * page. Intent locks are on when the setting mutex.intentlock is true.
 */
public class MutexHelper {
    private static final Map<String, String> locks = new ConcurrentHashMap<>();
    private static final Map<String, String> intents = new ConcurrentHashMap<>();

    public static boolean isOpenIntentLocks() {
        return Boolean.getBoolean("mutex.intentlock");
    }

    /** Takes the lock for the page; refused while another page holds it. */
    public static synchronized boolean require(IFormView view, MutexLockInfo info, StringBuilder errMsg) {
        String key = info.getEntityKey() + "/" + info.getObjId();
        String holder = locks.putIfAbsent(key, view.getPageId());
        if (holder != null && !holder.equals(view.getPageId())) {
            errMsg.append(String.format("%s 已被其他用户锁定。", info.getBillNo()));
            return false;
        }
        IPageCache cache = view.getPageCache();
        cache.put("MUTEX_ENTITY_KEY", info.getEntityKey());
        cache.put("MUTEX_OPER_KEY", info.getOperationKey());
        cache.put("MUTEX_OBJ_ID", info.getObjId());
        return true;
    }

    /** Releases the lock the page holds. */
    public static synchronized void release(IFormView view) {
        IPageCache cache = view.getPageCache();
        String key = cache.get("MUTEX_ENTITY_KEY") + "/" + cache.get("MUTEX_OBJ_ID");
        locks.remove(key, view.getPageId());
        cache.remove("MUTEX_ENTITY_KEY");
        cache.remove("MUTEX_OPER_KEY");
        cache.remove("MUTEX_OBJ_ID");
    }

    /** Host side: the page holding the lock of a record, or null. */
    public static String getLockHolder(String entityKey, Object objId) {
        return locks.get(entityKey + "/" + objId);
    }

    /** True when each field editor among the controls (and in their containers) is locked in the bill status. */
    public static boolean allFieldWithRequiredLock(IClientViewProxy proxy, List<Control> items, BillOperationStatus status, MainEntityType type) {
        for (Control item : items) {
            if (item instanceof FieldEdit && !((FieldEdit) item).getLocks().contains(status)
                    || item instanceof Container && !allFieldWithRequiredLock(proxy, ((Container) item).getItems(), status, type)) {
                return false;
            }
        }
        return true;
    }

    public static synchronized String requireIntent(IFormView view, String entityId, String pkId, StringBuilder errMsg) {
        String key = entityId + "/" + pkId;
        String holder = intents.putIfAbsent(key, view.getPageId());
        if (holder != null && !holder.equals(view.getPageId())) {
            errMsg.append("apply intent lock for ").append(pkId).append(" failed");
            return null;
        }
        return key;
    }

    public static boolean checkIntent(IFormView view) {
        String key = view.getEntityId() + "/" + view.getModel().getDataEntity().getPkValue();
        return view.getPageId().equals(intents.get(key));
    }

    /** Host side: drops the intent locks the page holds. */
    public static synchronized void releaseIntents(IFormView view) {
        intents.values().removeIf(view.getPageId()::equals);
    }

    public static synchronized boolean releaseAndApplyIntent(IFormView view, StringBuilder errMsg) {
        releaseIntents(view);
        return requireIntent(view, view.getEntityId(), String.valueOf(view.getModel().getDataEntity().getPkValue()), errMsg) != null;
    }
}
