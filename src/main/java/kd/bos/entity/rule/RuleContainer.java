package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单的业务规则容器：触发时用来源填充执行上下文并依次执行规则动作。
 * 规则动作修改字段值会再次触发规则，maxTaskCount 限制一次触发链最多执行的动作数。
 */
public class RuleContainer<T extends BRExecuteContext> {

    private static final int DEFAULT_MAX_TASK_COUNT = 1000;

    private final List<BRAction> actions = new ArrayList<>();

    private int maxTaskCount = DEFAULT_MAX_TASK_COUNT;

    private int taskCount;

    private int depth;

    public RuleContainer(List<BRAction> actions) {
        this.actions.addAll(actions);
    }

    public void setMaxTaskCount(int maxTaskCount) {
        this.maxTaskCount = taskCount + maxTaskCount;
    }

    public void raise(RaiseEventSource source, T context) {
        context._raiseEventTypeFlag = source.getEventType();
        context.setDataEntities(source.getRowDataEntities());
        if (depth == 0) {
            taskCount = 0;
            maxTaskCount = DEFAULT_MAX_TASK_COUNT;
        }
        depth++;
        try {
            for (BRAction action : actions) {
                if (taskCount >= maxTaskCount) {
                    return;
                }
                taskCount++;
                action.execute(context);
            }
        } finally {
            depth--;
        }
    }
}
