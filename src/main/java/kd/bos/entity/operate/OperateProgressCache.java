/*
 * Gives the executor and the polling page one place for a task's state. The finished flag, tip,
 * error flag and error message are delegated to OpBatchExecuter. Only the form actions are held
 * here, as a JSON string under the key formactions in region OpBatchExecuter_ followed by the task
 * id; for task t1 the region is OpBatchExecuter_t1.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 操作执行进度缓存：按任务记录是否结束、进度提示、错误及操作产生的前端动作。
 * 状态存放在 OpBatchExecuter 的任务缓存中，页面通过 OpBatchExecuter.clearCache(taskId) 清理。
 */
public class OperateProgressCache {

    private static final String CACHE_TYPE = "OpBatchExecuter";

    private static final String CACHEKEY_FORMACTIONS = "formactions";

    /**
     * Created once when the class loads and shared by every task, so entries are told apart only
     * by the task id in the region name.
     */
    private static final DistributeSessionlessCache cache
            = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(CACHE_TYPE, new DistributeCacheHAPolicy(true, true));

    public static boolean isFinished(String taskId) {
        return OpBatchExecuter.isFinished(taskId);
    }

    public static void setFinished(String taskId, boolean finished) {
        OpBatchExecuter.setFinished(taskId, finished);
    }

    public static String getProgressTip(String taskId) {
        return OpBatchExecuter.getProgressTip(taskId);
    }

    public static void setProgressTip(String taskId, String tip) {
        OpBatchExecuter.setProgressTip(taskId, tip);
    }

    public static boolean isError(String taskId) {
        return OpBatchExecuter.isError(taskId);
    }

    public static void setError(String taskId, boolean error) {
        OpBatchExecuter.setError(taskId, error);
    }

    public static String getErrorMsg(String taskId) {
        return OpBatchExecuter.getErrorMessage(taskId);
    }

    public static void setErrorMsg(String taskId, String errorMsg) {
        OpBatchExecuter.setErrorMessage(taskId, errorMsg);
    }

    /**
     * 操作产生的前端动作，没有时返回空集合
     */
    public static List<Object> getFormActions(String taskId) {
        String actions = (String) cache.get(CACHE_TYPE + "_" + taskId, CACHEKEY_FORMACTIONS);
        // A task that was never written, or that was written as a blank string, yields a new empty
        // list rather than null.
        if (StringUtils.isBlank(actions)) {
            return new ArrayList<>();
        }
        // The JSON is parsed back into a raw List, so its entries are whatever the JSON parser
        // builds and not the objects that were stored.
        return SerializationUtils.fromJsonString(actions, List.class);
    }

    public static void setFormActions(String taskId, List<Object> formActions) {
        // Replaces the task's earlier actions; only the JSON form of the list is kept.
        cache.put(CACHE_TYPE + "_" + taskId, CACHEKEY_FORMACTIONS, SerializationUtils.toJsonString(formActions));
    }
}
