package kd.bos.mutex.impl;

/** Stand-in for the host platform's MutexLockInfo: which record an operation locks, for whom. */
public class MutexLockInfo {
    private final String objId;
    private final String billNo;
    private final String entityKey;
    private final String operationKey;

    /**
     * This stub ignores groupId, isStrict and lockGroup, which the host class keeps.
     */
    public MutexLockInfo(String objId, String billNo, String groupId, String entityKey, String operationKey, boolean isStrict, String lockGroup) {
        this.objId = objId;
        this.billNo = billNo;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getObjId() {
        return objId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
