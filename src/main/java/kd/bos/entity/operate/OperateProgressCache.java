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
 * 与 OpBatchExecuter 使用同一缓存类型，页面通过 OpBatchExecuter.clearCache(taskId) 清理。
 */
public class OperateProgressCache {

    private static final String CACHE_TYPE = "OpBatchExecuter";

    private static final String CACHEKEY_FINISH = "finish";
    private static final String CACHEKEY_TIP = "tip";
    private static final String CACHEKEY_ERROR = "error";
    private static final String CACHEKEY_ERRORMESSAGE = "errormessage";
    private static final String CACHEKEY_FORMACTIONS = "formactions";

    private static final DistributeSessionlessCache cache
            = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(CACHE_TYPE, new DistributeCacheHAPolicy(true, true));

    private static String buildCacheType(String taskId) {
        return CACHE_TYPE + "_" + taskId;
    }

    public static boolean isFinished(String taskId) {
        return Boolean.parseBoolean((String) cache.get(buildCacheType(taskId), CACHEKEY_FINISH));
    }

    public static void setFinished(String taskId, boolean finished) {
        cache.put(buildCacheType(taskId), CACHEKEY_FINISH, String.valueOf(finished));
    }

    public static String getProgressTip(String taskId) {
        return (String) cache.get(buildCacheType(taskId), CACHEKEY_TIP);
    }

    public static void setProgressTip(String taskId, String tip) {
        cache.put(buildCacheType(taskId), CACHEKEY_TIP, tip);
    }

    public static boolean isError(String taskId) {
        return Boolean.parseBoolean((String) cache.get(buildCacheType(taskId), CACHEKEY_ERROR));
    }

    public static void setError(String taskId, boolean error) {
        cache.put(buildCacheType(taskId), CACHEKEY_ERROR, String.valueOf(error));
    }

    public static String getErrorMsg(String taskId) {
        return (String) cache.get(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE);
    }

    public static void setErrorMsg(String taskId, String errorMsg) {
        cache.put(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE, errorMsg);
    }

    /**
     * 操作产生的前端动作，没有时返回空集合
     */
    public static List<Object> getFormActions(String taskId) {
        String actions = (String) cache.get(buildCacheType(taskId), CACHEKEY_FORMACTIONS);
        if (StringUtils.isBlank(actions)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonString(actions, List.class);
    }

    public static void setFormActions(String taskId, List<Object> formActions) {
        cache.put(buildCacheType(taskId), CACHEKEY_FORMACTIONS, SerializationUtils.toJsonString(formActions));
    }
}
