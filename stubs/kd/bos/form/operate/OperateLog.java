package kd.bos.form.operate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in for the host platform's operation log: the steps of one operation, written to the log. */
public class OperateLog {
    private static final Log log = LogFactory.getLog(OperateLog.class);

    public boolean isWriteLog() {
        return true;
    }

    public void info(String message) {
        log.info(message);
    }
}
