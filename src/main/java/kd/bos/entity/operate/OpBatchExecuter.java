/*
 * Runs one operation on many records of an entity in batches, calling
 * OperationServiceHelper.executeOperate once per slice of primary keys and merging each batch
 * result into one OperationResult. All task state (progress, tip, cancel, error, finish and
 * complete flags, batch seq, serialized results) lives in a distributed cache under a type derived
 * from taskId, so other threads or requests poll and steer the task through the static accessors.
 * run installs the captured request context, maps primary keys to bill numbers, then hands off to
 * doExecute. doExecute resumes from any stored batch seq and result, walks the batches, and stores
 * the final result. Merged error lists are deduplicated and trimmed once they grow past the batch
 * size.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作自动分批执行器
 */
public class OpBatchExecuter implements Runnable {

    /**
     * Batch size used when the constructor receives zero or a negative size.
     */
    public static final int DEFAULT_BATCH_COUNT = 100;

    private static final Log log = LogFactory.getLog(OpBatchExecuter.class);

    private static final String SPAN_TYPE_OPERATE ="operate";

    private static final String CACHE_TYPE = "OpBatchExecuter";

    private static final String CACHEKEY_COMPLETE = "complete";
    private static final String CACHEKEY_FINISH = "finish";
    private static final String CACHEKEY_CANCEL = "cancel";

    private static final String CACHEKEY_ERROR = "error";
    private static final String CACHEKEY_ERRORMESSAGE = "errormessage";
    private static final String CACHEKEY_INTERACTION = "interaction";
    private static final String CACHEKEY_PROGRESS = "progress";
    private static final String CACHEKEY_TIP = "tip";
    private static final String CACHEKEY_RESULT = "result";
    private static final String CACHEKEY_BATCHSEQ = "batchseq";
    private static final String CACHEKEY_INTERACTIONRESULT = "interactionresult";
    private static final String CACHEKEY_MONITORJOBFORMINFO = "jobforminfo";

    private static final String BOS_ENTITY_BUSINESS = "bos-entity-business";

    /**
     * Upper bound on error entries kept after deduplication in mergeOperateResult; one extra info
     * entry is added when entries were dropped.
     */
    private static final int ERR_INFO_MAX_COUNT = 999;

    /**
     * Max message length for error entries positioned beyond the batch size; longer ones are cut
     * to 97 characters plus "...".
     */
    private static final int ERR_INFO_LENGTH = 100;

    /**
     * Max message length for error entries within the batch size, cut to 997 characters plus "..."
     * when exceeded.
     */
    private static final int ERR_INFO_MAX_LENGTH = 1000;

    /**
     * Shared by every task; keys are grouped per task by buildCacheType, so one task's state never
     * collides with another's.
     */
    private static final DistributeSessionlessCache cache
            = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(CACHE_TYPE, new DistributeCacheHAPolicy(true, true));

    /**
     * Captured from the constructing thread so run can install it on the thread that executes the
     * batches.
     */
    private RequestContext rc;

    private String taskId;

    private String entityNumber;

    private String opKey;

    /**
     * Ordered copy of the key set, so getCurrIds can slice it by index; batch membership follows
     * the set's iteration order.
     */
    private List<Object> pkIds;

    /**
     * 列表选中行，用于生成单据id与单据编号的映射
     */
    private ListSelectedRowCollection listSelectedRows;

    private OperateOption option;

    private OperateOption interactionOption;

    private int batchSize;

    /**
     * Primary key to bill number (or number) built from listSelectedRows in run; used to prefix
     * per-record error and cancel messages.
     */
    private Map<Object, String> mapBillNo = new HashMap<Object, String>();

    public ListSelectedRowCollection getListSelectedRows() {
        return listSelectedRows;
    }

    public void setListSelectedRows(ListSelectedRowCollection listSelectedRows) {
        this.listSelectedRows = listSelectedRows;
    }

    public OperateOption getInteractionOption() {
        return interactionOption;
    }

    public void setInteractionOption(OperateOption interactionOption) {
        this.interactionOption = interactionOption;
    }

    /**
     * pkIds is copied into a new list, so later changes to the caller's set do not affect the
     * batches.
     */
    public OpBatchExecuter(String taskId, String entityNumber, String opKey, Set<Object> pkIds, OperateOption option, int batchSize){
        this.rc = RequestContext.get();
        this.taskId = taskId;
        this.entityNumber = entityNumber;
        this.opKey = opKey;
        this.pkIds = new ArrayList<>();
        this.pkIds.addAll(pkIds);
        this.option = option;
        this.batchSize = batchSize <= 0 ? DEFAULT_BATCH_COUNT : batchSize;
    }

    public void setRequestContext(RequestContext rc) {
        this.rc = rc;
    }

    @Override
    public void run() {

        // Installs the request context captured at construction (or set through setRequestContext)
        // on the current thread before any operation runs.
        RequestContext.copyAndSet(this.rc);

        log.info(String.format(
                ResManager.loadKDString("自动分批执行操作。entitynumber: %1$s, opkey: %2$s, taskid: %3$s, bill count: %4$d, batch size: %5$d", "OpBatchExecuter_6", BOS_ENTITY_BUSINESS, new Object[0]), this.entityNumber, this.opKey, this.taskId, this.pkIds.size(), this.batchSize));

        EntityTraceSpan span = null;
        try {
            span = EntityTracer.create(SPAN_TYPE_OPERATE, "OpBatchExecuter.run");
            span.addTag("entityNumber", this.entityNumber);
            span.addTag("opKey", this.opKey);
            span.addTag("pkIds", String.valueOf(this.pkIds.size()));
            span.addTag("batchSize", String.valueOf(this.batchSize));

            // listSelectedRows is iterated directly, so setListSelectedRows must be called before
            // run.
            for (ListSelectedRow selectedRow : listSelectedRows){
                // Falls back to the row's number when its bill number is blank.
                String billNo = StringUtils.isBlank(selectedRow.getBillNo()) ? selectedRow.getNumber() : selectedRow.getBillNo();
                mapBillNo.put(selectedRow.getPrimaryKeyValue(), billNo);
            }

            doExecute();
        } catch (RuntimeException exp) {

            // Reports the innermost cause's message, so a wrapped exception shows its root reason
            // to the poller.
            Throwable cause = getCause(exp);
            setError(this.taskId, true);
            setErrorMessage(this.taskId,
                    String.format(ResManager.loadKDString("操作执行遇到未知错误，请联系管理员查看错误日志: %s", "OpBatchExecuter_0", BOS_ENTITY_BUSINESS, new Object[0]),
                            cause.getMessage()));

            if (span != null) {
                span.error(exp);
            }
            log.error(exp);
            // Rethrown after the error flag and message are stored, so both the cache and the
            // executing thread see the failure.
            throw exp;
        } finally {
            // Set on every exit, including errors and an interaction return; completed is set only
            // at the normal end of doExecute, so finished without completed means the run stopped
            // early.
            setFinished(this.taskId, true);

            if (span != null) {
                span.close();
            }
        }
    }

    private void doExecute() {

        // Progress is reset to 0 only for a fresh task; a resumed task keeps its stored progress.
        if (!isTaskStarted(this.taskId)){
            setProgress(this.taskId, 0);
        }

        OperationResult opResult = null;
        // A stored result means this is a resumed run, so results of earlier batches are carried
        // forward rather than lost.
        String opResultStr = getOperationResult(this.taskId);
        if (StringUtils.isBlank(opResultStr)){
            opResult = new OperationResult();
        }else{
            opResult = (OperationResult)DataEntitySerializer.deSerializerFromString(opResultStr, OrmUtils.getDataEntityType(OperationResult.class));
        }

        // interactionOption is used as is for the first batch; otherwise a copy keeps this.option
        // free of the variables set below.
        OperateOption currOption = this.interactionOption == null ? this.option.copy() : this.interactionOption;
        currOption.setVariableValue("bos_is_auto_batch_exe_op", String.valueOf(true));

        int seq = getBatchSeq(this.taskId);
        int totalCount = this.pkIds.size();
        // Always one more than the number of full batches: 250 ids with size 100 give 3 batches
        // (100, 100, 50); 200 ids also give 3, and the third slice is empty and ends the loop.
        int times = (totalCount / this.batchSize) + 1;
        // When resuming at seq 2 with size 100, counting starts at 200 already done.
        int finishCount = seq * this.batchSize;

        while (seq < times){

            // Set on every batch because currOption is replaced by a fresh copy of this.option at
            // the end of each iteration.
            currOption.setVariableValue("ignorewarn", String.valueOf(true));
            currOption.setVariableValue("ignoreinteraction", String.valueOf(true));

            // 提前检查ids是否为空，为空则不再执行操作
            List<Object> ids = getCurrIds(seq);
            // Also keeps the percent division below from running with totalCount 0, since an empty
            // key list breaks here on the first pass.
            if (ids.isEmpty()) {
                log.info(String.format("taskid: %s, batch seq: %s, ids.isEmpty, break", this.taskId, seq));
                break;
            }

            boolean cancel = isCancel(this.taskId);
            int size = ids.size();
            // Cancel is checked before each batch; a cancelled batch is not executed but each of
            // its ids gets an Error entry, and the loop continues so every remaining batch is
            // marked the same way.
            if (cancel){
                buildCancelMessage(opResult, seq, ids);
            }else{

                currOption.setVariableValue("batchOpExecute", String.valueOf(true));
                OperationResult currResult = executeOperate(seq, ids, currOption);

                // 执行结果需要交互
                if (needInteraction(currResult, currOption)){
                    log.info(String.format("taskid: %s, batch seq: %s,  ids.size: %s, need interaction, reutrn", this.taskId, seq, size));
                    // Returns without setting completed, leaving seq and both results in the cache
                    // for a later run to resume from.
                    doInteraction(opResult, seq, currResult, currOption);
                    return;
                }else{
                    // 追加同批次错误
                    appendBatchOperateError(currResult, ids);
                    // merge错误及成功
                    mergeOperateResult(opResult, currResult);
                }
            }

            // Counts cancelled batches too, so progress still reaches 100 after a cancel.
            finishCount += ids.size();
            // Integer percent: 250 ids in batches of 100 report 40, 80, then 100.
            int percent = (finishCount * 100) / totalCount;
            String tip = String.format(ResManager.loadKDString("操作分批处理中，每批%1$s张，已完成 %2$s/%3$s张", "OpBatchExecuter_10", BOS_ENTITY_BUSINESS, new Object[0]), this.batchSize, finishCount, totalCount);
            setProgress(this.taskId, percent);
            setProgressTip(this.taskId, tip);

            log.info(String.format("taskid: %s, batch seq: %s, is cancel: %s, ids.size: %s, %s", this.taskId, seq, cancel, size, tip));

            seq++;
            // 创建新的option，防止变量互相污染
            currOption = this.option.copy();
        }

        // The summary message is set only when the top-level error list is non-empty.
        opResult.setBillCount(totalCount);
        if (!opResult.getAllErrorInfo().isEmpty()) {
            opResult.setMessageType(1);
            opResult.setMessage(String.format(ResManager.loadKDString("数据量超 %d条自动分批处理，同批次内发生错误则整批失败", "OpBatchExecuter_7", BOS_ENTITY_BUSINESS, new Object[0]), this.batchSize));
        }
        setOperationResult(this.taskId, opResult);

        // Written after the result, so a poller that sees completed can read the final result.
        setCompleted(this.taskId, true);
    }

    /**
     * 分批处理时，同批次内有数据出错则整批失败，
     * 为未出现在成功或错误结果中的数据补充同批失败的错误信息
     */
    private void appendBatchOperateError(OperationResult operationResult, List<Object> ids){
        // Any failure here is logged at info level and swallowed; the batch result is then merged
        // without the added entries.
        try{
            String errorMessage = operationResult.getMessage();
            Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(this.entityNumber, this.opKey);
            // The operation's display name from metadata becomes the title of each added error.
            LocaleString opName = LocaleString.fromMap((Map) dataEntityOperate.get("name"));
            String name = opName.toString();

            List<Object> successPkIds = operationResult.getSuccessPkIds();
            List<Object> errorInfoList = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toList());
            List<Object> validateErrorPkList = operationResult.getValidateResult()
                    .getValidateErrors()
                    .stream()
                    .flatMap(validateErrorItem->validateErrorItem.getAllErrorInfo().stream())
                    .map(operateErrorInfo -> operateErrorInfo.getPkValue())
                    .collect(Collectors.toList());

            // Ids already reported as success, error or validation error get nothing added; every
            // other id in the batch gets a FatalError entry.
            Set<Object> reportedPkIds = new HashSet<>();
            reportedPkIds.addAll(successPkIds);
            reportedPkIds.addAll(errorInfoList);
            reportedPkIds.addAll(validateErrorPkList);
            // idsContains also matches a Long id against an Integer stored in the set, so numeric
            // ids reported with a different boxed type are not counted twice.
            ids.stream().filter(item->!idsContains(reportedPkIds, item)).forEach(pkItem->{
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
                errorInfo.setPkValue(pkItem);
                errorInfo.setTitle(name);
                String message;
                String billNo = mapBillNo.get(pkItem);
                if (StringUtils.isNotBlank(errorMessage)){
                    if (billNo != null) {
                        message = String.format(ResManager.loadKDString("%1$s，同批数据错误导致失败：%2$s", "OpBatchExecuter_11",  BOS_ENTITY_BUSINESS, new Object[0]), billNo, errorMessage);
                    } else {
                        // The empty first argument keeps the positional %2$s pointing at the error
                        // message.
                        message = String.format(ResManager.loadKDString("同批数据错误导致失败：%2$s", "OpBatchExecuter_13", BOS_ENTITY_BUSINESS, new Object[0]), "", errorMessage);
                    }
                }else{
                    if (billNo != null) {
                        message = String.format(ResManager.loadKDString("%s，同批数据错误导致失败。", "OpBatchExecuter_9", BOS_ENTITY_BUSINESS, new Object[0]), billNo);
                    } else {
                        message = ResManager.loadKDString("同批数据错误导致失败。", "OpBatchExecuter_14", BOS_ENTITY_BUSINESS, new Object[0]);
                    }
                }
                errorInfo.setMessage(message);
                operationResult.addErrorInfo(errorInfo);
            });
        }catch (Exception e){
            log.info(String.format("appendBatchOperateError: %s", e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        }
    }

    /**
     * Any Throwable from the operation is converted into a failed result with one FatalError entry
     * per id, so one failing batch does not stop the loop.
     */
    protected OperationResult executeOperate(int seq, List<Object> ids, OperateOption currOption) {
        OperationResult currResult;
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "OpBatchExecuter.executeOperate")) {
            span.addTag("seq", String.valueOf(seq));

            // 分批操作执行不支持大数据异步
            if (currOption.containsVariable("bos_support_bigdata_aysn")){
                currOption.removeVariable("bos_support_bigdata_aysn");
            }

            currResult = OperationServiceHelper.executeOperate(this.opKey, this.entityNumber, ids.toArray(), currOption);
        }catch (Throwable exp){
            log.error(exp);
            currResult = new OperationResult();
            currResult.setSuccess(false);
            Throwable cause = getCause(exp);
            // Uses the root cause's toString, which includes its class name as well as its
            // message.
            String errMsg = String.format(ResManager.loadKDString("操作遇到未知错误: %s", "OpBatchExecuter_2", BOS_ENTITY_BUSINESS, new Object[0]), cause.toString());
            buildErrorMessage(currResult, seq, ids, errMsg);
        }
        return currResult;
    }

    private boolean needInteraction(OperationResult currResult, OperateOption currOption){
        // 暂不支持交互
        return false;
    }

    /**
     * Saves the seq of the batch that needs interaction, that batch's own result and the
     * accumulated result, which doExecute reads back through getBatchSeq and getOperationResult.
     */
    private void doInteraction(OperationResult opResult, int seq, OperationResult currResult, OperateOption currOption){
        setInteraction(this.taskId, true);
        setBatchSeq(this.taskId, seq);
        setInteractionResult(this.taskId, currResult);
        setOperationResult(this.taskId, opResult);
    }

    private void buildErrorMessage(OperationResult opResult, int seq, List<Object> ids, String errMsg){
        // dataIndex is the id's position in the full key list: seq 2 with size 100 starts at 200;
        // rowIndex stays 0 for every entry.
        int dataIndex = seq * this.batchSize;
        int rowIndex = 0;
        String msg = ResManager.loadKDString("操作执行出错", "OpBatchExecuter_3", BOS_ENTITY_BUSINESS, new Object[0]);
        for (Object id : ids){
            // The bill number, when known, is written directly before the error text with no
            // separator.
            ValidationErrorInfo errInfo = new ValidationErrorInfo("",id,dataIndex, rowIndex, "OpBatchExecute - executeOperate", msg,
                    String.format("%s%s", StringUtils.isNotBlank(mapBillNo.get(id)) ? mapBillNo.get(id) : "", errMsg), ErrorLevel.FatalError);
            opResult.addErrorInfo(errInfo);
            dataIndex++;
        }
    }

    private void buildCancelMessage(OperationResult opResult, int seq, List<Object> ids){
        // Same indexing as buildErrorMessage, but entries use ErrorLevel.Error rather than
        // FatalError.
        int dataIndex = seq * this.batchSize;
        int rowIndex = 0;
        for (Object id : ids){
            ValidationErrorInfo errInfo = new ValidationErrorInfo("",id,dataIndex, rowIndex, "OpBatchExecute - cancelOperate",
                    ResManager.loadKDString("取消操作", "OpBatchExecuter_4", BOS_ENTITY_BUSINESS, new Object[0]),
                    String.format(ResManager.loadKDString("%s被取消操作", "OpBatchExecuter_5", BOS_ENTITY_BUSINESS, new Object[0]), StringUtils.isNotBlank(mapBillNo.get(id)) ? mapBillNo.get(id) : ""),
                    ErrorLevel.Error);
            opResult.addErrorInfo(errInfo);
            dataIndex++;
        }
    }

    /**
     * Walks the cause chain to the innermost throwable; returns exp itself when it has no cause.
     */
    private Throwable getCause(Throwable exp){
        Throwable cause = exp;
        while (cause.getCause() != null){
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Returns the slice [seq*batchSize, seq*batchSize+batchSize) clipped to the list: seq 2, size
     * 100 over 250 ids yields indices 200..249; a seq past the end yields an empty list.
     */
    private List<Object> getCurrIds(int seq){
        List<Object> ids = new ArrayList<>();
        int begin = seq * this.batchSize;
        int end = begin + this.batchSize;
        for (int i = begin; i < end; i++) {
            if (i < this.pkIds.size()) {
                ids.add(this.pkIds.get(i));
            } else {
                break;
            }
        }
        return ids;
    }

    /**
     * 操作是否执行完成
     */
    public static boolean isFinished(String taskId){
        // A missing or blank value reads as false, as with the other boolean flags below.
        String finish = (String) cache.get(buildCacheType(taskId), CACHEKEY_FINISH);
        if (StringUtils.isBlank(finish)){
            return false;
        }
        return Boolean.parseBoolean(finish);
    }

    /**
     * 操作是否执行完成
     */
    public static void setFinished(String taskId, boolean finish){
        // Logged on every call, whatever value is passed.
        log.info(String.format("operate batch execute finished,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_FINISH, String.valueOf(finish));
    }

    /**
     * 操作是否执行完成
     */
    public static boolean isCompleted(String taskId){
        String complete = (String) cache.get(buildCacheType(taskId), CACHEKEY_COMPLETE);
        if (StringUtils.isBlank(complete)){
            return false;
        }
        return Boolean.parseBoolean(complete);
    }

    /**
     * 操作是否执行完成
     */
    public static void setCompleted(String taskId, boolean complete){
        log.info(String.format("operate batch execute completed,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_COMPLETE, String.valueOf(complete));
    }

    /**
     * 操作执行是否需要用户交互
     */
    public static boolean isInteraction(String taskId){
        String interaction = (String) cache.get(buildCacheType(taskId), CACHEKEY_INTERACTION);
        if (StringUtils.isBlank(interaction)){
            return false;
        }
        return Boolean.parseBoolean(interaction);
    }

    /**
     * 操作执行是否需要用户交互
     */
    public static void setInteraction(String taskId, boolean interaction){
        cache.put(buildCacheType(taskId), CACHEKEY_INTERACTION, String.valueOf(interaction));
    }

    /**
     * 取消操作执行
     */
    public static boolean isCancel(String taskId){
        String cancel = (String) cache.get(buildCacheType(taskId), CACHEKEY_CANCEL);
        if (StringUtils.isBlank(cancel)){
            return false;
        }
        return Boolean.parseBoolean(cancel);
    }

    /**
     * 取消操作执行
     */
    public static void setCancel(String taskId, boolean cancel){
        log.info(String.format("operate batch execute cancel,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_CANCEL, String.valueOf(cancel));
    }

    /**
     * 是否发生异常
     */
    public static boolean isError(String taskId){
        String error = (String) cache.get(buildCacheType(taskId), CACHEKEY_ERROR);
        if (StringUtils.isBlank(error)){
            return false;
        }
        return Boolean.parseBoolean(error);
    }

    /**
     * 是否遇到异常
     */
    public static void setError(String taskId, boolean error){
        log.info(String.format("operate batch execute error,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_ERROR, String.valueOf(error));
    }

    /**
     * 获取异常消息
     */
    public static String getErrorMessage(String taskId){
        return (String) cache.get(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE);
    }

    /**
     * 设置异常消息
     */
    public static void setErrorMessage(String taskId, String msg){
        cache.put(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE, msg);
    }

    /**
     * 获取操作执行进度
     */
    public static int getProgress(String taskId){
        // Missing progress reads as 0; isTaskStarted tells a missing value apart from a stored 0.
        String progress = (String) cache.get(buildCacheType(taskId), CACHEKEY_PROGRESS);
        if (StringUtils.isBlank(progress)){
            return 0;
        }
        return Integer.parseInt(progress);
    }

    /**
     * 操作是否已经开始执行
     */
    public static boolean isTaskStarted(String taskId){
        String progress = (String) cache.get(buildCacheType(taskId), CACHEKEY_PROGRESS);
        return StringUtils.isNotBlank(progress);
    }

    /**
     * 设置操作执行进度
     */
    public static void setProgress(String taskId, int progress){
        cache.put(buildCacheType(taskId), CACHEKEY_PROGRESS, String.valueOf(progress));
    }

    /**
     * 获取操作执行进度提示
     */
    public static String getProgressTip(String taskId){
        return (String) cache.get(buildCacheType(taskId), CACHEKEY_TIP);
    }

    /**
     * 设置操作执行进度提示
     */
    public static void setProgressTip(String taskId, String tip){
        cache.put(buildCacheType(taskId), CACHEKEY_TIP, tip);
    }

    /**
     * 获取操作执行结果
     */
    public static String getOperationResult(String taskId){
        // A blank value, including the empty string stored for a null result, comes back as null.
        String result = (String) cache.get(buildCacheType(taskId), CACHEKEY_RESULT);
        if (StringUtils.isBlank(result)){
            return null;
        }
        return result;
    }

    /**
     * 保存操作执行结果
     */
    public static void setOperationResult(String taskId, OperationResult opResult){
        // A null result is stored as an empty string, which getOperationResult maps back to null
        // so doExecute starts a new result.
        String result = "";
        if (opResult != null){
            result = serializeOperationResult(opResult);
        }
        cache.put(buildCacheType(taskId), CACHEKEY_RESULT, result);
    }

    /**
     * 获取交互返回结果
     */
    public static String getInteractionResult(String taskId){
        String result = (String) cache.get(buildCacheType(taskId), CACHEKEY_INTERACTIONRESULT);
        if (StringUtils.isBlank(result)){
            return null;
        }
        return result;
    }

    /**
     * 保存交互返回结果
     */
    public static void setInteractionResult(String taskId, OperationResult currResult){
        String result = "";
        if (currResult != null){
            result = serializeOperationResult(currResult);
        }
        cache.put(buildCacheType(taskId), CACHEKEY_INTERACTIONRESULT, result);
    }

    /**
     * 获取当前执行到第几批
     */
    public static int getBatchSeq(String taskId){
        // Missing seq reads as 0, so a task with no saved seq starts from the first batch.
        String seq = (String) cache.get(buildCacheType(taskId), CACHEKEY_BATCHSEQ);
        if (StringUtils.isBlank(seq)){
            return 0;
        }
        return Integer.parseInt(seq);
    }

    /**
     * 保存当前批次序列
     */
    public static void setBatchSeq(String taskId, int seq){
        cache.put(buildCacheType(taskId), CACHEKEY_BATCHSEQ, String.valueOf(seq));
    }

    /**
     * 清除缓存数据
     */
    public static void clearCache(String taskId){
        // Removes the whole per-task type, dropping every key of that task at once.
        cache.removeType(buildCacheType(taskId));
    }

    /**
     * 构建缓存类型
     */
    private static String buildCacheType(String taskId){
        // Gives each task its own cache type, so clearCache can drop all of a task's keys
        // together.
        return CACHE_TYPE + "_" + taskId;
    }

    /**
     * 设置监控任务的JobFormInfo
     */
    public static void setMonitorJobFormInfo(String taskId, JobFormInfo info){
        // Stored as JSON and read back with the same serializer in getMonitorJobFormInfo.
        cache.put(buildCacheType(taskId), CACHEKEY_MONITORJOBFORMINFO, SerializationUtils.toJsonString(info));
    }

    /**
     * 获取监控任务的JobFormInfo
     */
    public static JobFormInfo getMonitorJobFormInfo(String taskId){
        String str = (String) cache.get(buildCacheType(taskId), CACHEKEY_MONITORJOBFORMINFO);
        if (StringUtils.isBlank(str)){
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    // 合并错误报告
    private void mergeOperateResult(OperationResult opResult, OperationResult currResult){

        // Trimming below runs on the whole accumulated result after each merge, not just on the
        // new batch.
        opResult.mergeOperateResult(currResult);

        // 错误信息超出批次大小时，去除同一单据的重复提示信息，最多保留999条；
        // 超出批次大小之后的提示信息单条长度截短至100，其余截短至1000
        int allErrCount = getErrInfoCount(opResult);
        // Below the threshold nothing is removed or shortened, e.g. 80 errors with batch size 100
        // stay untouched.
        if (allErrCount <= this.batchSize){
            return;
        }

        // One set is shared across the top-level list and every validation list, so a primary key
        // keeps only its first entry across all of them.
        Set<Object> billIds = new HashSet<Object>(opResult.getBillCount());
        int count = 0;
        // count is passed by value and advanced here after each list, giving the running total of
        // kept entries in list order.
        List<OperateErrorInfo> errInfos = delDupErrInfos(opResult.getAllErrorInfo(), billIds, count);
        opResult.getAllErrorInfo().clear();
        opResult.getAllErrorInfo().addAll(errInfos);
        count += errInfos.size();

        boolean addOverTip = false;
        // The overflow tip is added at most once, and only when entries were actually dropped.
        if (count >= ERR_INFO_MAX_COUNT && allErrCount > count) {
            addDelMsgInfo(opResult.getAllErrorInfo());
            addOverTip = true;
        }

        if (opResult.getValidateResult() == null || opResult.getValidateResult().getValidateErrors().isEmpty()){
            return;
        }

        for (ValidateResult vr : opResult.getValidateResult().getValidateErrors()){
            List<OperateErrorInfo> validateErrInfos = delDupErrInfos(vr.getAllErrorInfo(), billIds, count);
            vr.getAllErrorInfo().clear();
            vr.getAllErrorInfo().addAll(validateErrInfos);
            count += validateErrInfos.size();
            if (!addOverTip && count >= ERR_INFO_MAX_COUNT && allErrCount > count) {
                addDelMsgInfo(vr.getAllErrorInfo());
                addOverTip = true;
            }
        }
    }

    /**
     * Keeps the first entry per primary key, and always keeps entries with a null key; it stops
     * once the running total reaches ERR_INFO_MAX_COUNT and returns an empty list if the cap was
     * already reached, which makes the caller clear that list.
     */
    private List<OperateErrorInfo> delDupErrInfos(List<OperateErrorInfo> errInfos, Set<Object> billIds, int count){

        if (count >= ERR_INFO_MAX_COUNT){
            return new ArrayList<>(0);
        }

        List<OperateErrorInfo> list = new ArrayList<OperateErrorInfo>(errInfos.size());
        for (OperateErrorInfo errInfo : errInfos){
            if (errInfo.getPkValue() == null || billIds.add(errInfo.getPkValue())) {
                list.add(errInfo);
                String msg = errInfo.getMessage() == null ? "" : errInfo.getMessage();
                // 若错误信息超出批次大小，则长度截短至100
                if ((count + list.size()) > this.batchSize){
                    if (msg.length() > ERR_INFO_LENGTH){
                        errInfo.setMessage(msg.substring(0, ERR_INFO_LENGTH - 3) + "...");
                    }
                }else if(msg.length() > ERR_INFO_MAX_LENGTH){
                    errInfo.setMessage(msg.substring(0, ERR_INFO_MAX_LENGTH - 3) + "...");
                }
            }
            // Checked even for skipped duplicates, so the loop ends as soon as the cap is reached.
            if ((count + list.size()) >= ERR_INFO_MAX_COUNT){
                break;
            }
        }
        return list;
    }

    private void addDelMsgInfo(List<OperateErrorInfo> list) {
        OperateErrorInfo overTips = new OperateErrorInfo();
        overTips.setLevel(ErrorLevel.Info);
        overTips.setErrorCode("bos_opbatchexecuter_delDupErrInfos");
        // The cap is passed as the {0} argument of the localized text.
        overTips.setMessage(ResManager.loadKDString("提示信息过多，仅保留前{0}条。", "OpBatchExecuter_12", BOS_ENTITY_BUSINESS, new Object[]{ERR_INFO_MAX_COUNT}));
        list.add(overTips);
    }

    /**
     * Sums top-level error entries and entries in every validation result; this is the total
     * compared with the batch size and the cap.
     */
    private int getErrInfoCount(OperationResult opResult){
        int count = opResult.getAllErrorInfo().size();

        if (opResult.getValidateResult() == null || opResult.getValidateResult().getValidateErrors().isEmpty()){
            return count;
        }

        ValidateResult vr = null;
        for (int i = 0, size = opResult.getValidateResult().getValidateErrors().size(); i < size; ++i){
            vr = opResult.getValidateResult().getValidateErrors().get(i);
            count += vr.getAllErrorInfo().size();
        }
        return count;
    }

    /**
     * 序列化操作返回结果，包含复杂属性
     */
    private static String serializeOperationResult(OperationResult operationResult) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included in the string that doExecute later deserializes when
        // resuming.
        option.setIncludeComplexProperty(true);

        return DataEntitySerializer.serializerToString(operationResult, option);
    }

    /**
     * 判断id集合中是否包含指定id
     * Long型的id未包含且小于Integer类型的最大值时，同时按Integer类型的id判断
     */
    private boolean idsContains(Set<Object> idSet, Object id) {

        // A Long under Integer.MAX_VALUE not found as itself is also looked up as an Integer: 5L
        // matches a stored Integer 5.
        if (id instanceof Long) {
            boolean containLong = idSet.contains(id);
            if (containLong) {
                return true;
            }

            Long longObj = (Long) id;
            if (longObj < Integer.MAX_VALUE) {
                return idSet.contains(longObj.intValue());
            }
        }
        // Non-Long ids, and Longs not matched above, use a plain contains.
        return idSet.contains(id);
    }
}
