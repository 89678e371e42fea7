/*
 * Records pks per entity in a static map without removing them; Number pks match stored ones as
 * long, and unknown pks become errors.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/** Stand-in for the host platform's SoftDeleteHandler: marks stored records pending deletion instead of removing them. */
public class SoftDeleteHandler {
    private static final Map<String, List<Object>> pending = new ConcurrentHashMap<>();

    public SoftDeleteHandler(String entityNumber, String operateKey) {
    }

    public OperationResult process(String entityNumber, Object[] pks) {
        OperationResult result = new OperationResult();
        List<Object> stored = ORM.pks(entityNumber);
        for (Object pk : pks) {
            Object key = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
            if (!stored.contains(key)) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(pk);
                error.setMessage("数据不存在：" + pk);
                result.addErrorInfo(error);
                result.setSuccess(false);
                continue;
            }
            List<Object> marked = pending.computeIfAbsent(entityNumber, k -> new ArrayList<>());
            if (!marked.contains(pk)) {
                marked.add(pk);
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    public static List<Object> getSoftDeleteRecords(String entityNumber) {
        return new ArrayList<>(pending.getOrDefault(entityNumber, new ArrayList<>()));
    }
}
