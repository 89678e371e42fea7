/*
 * Keeps its own copy of the rule maps and runs the matching actions in list order, all through the
 * same context object. The counters below are fields of the container, so nested calls on one
 * container share them.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RaiseEventType;

/**
 * 表单的业务规则容器：每条规则 {"entity": 规则所在实体, "fields": 值改变时触发规则的字段, "action": 规则动作}。
 * 触发时只执行来源实体上的规则（字段改变时只执行该字段触发的规则），用来源填充执行上下文。
 * 规则动作修改字段值会再次触发规则，maxTaskCount 限制一次触发链最多执行的动作数；setMaxTaskCount 为之后的动作留出余量，只放宽不收紧。
 */
public class RuleContainer<T extends BRExecuteContext> {

    private static final int DEFAULT_MAX_TASK_COUNT = 1000;

    private final List<Map<String, Object>> rules = new ArrayList<>();

    private int maxTaskCount = DEFAULT_MAX_TASK_COUNT;

    private int taskCount;

    private int depth;

    public RuleContainer(List<Map<String, Object>> rules) {
        this.rules.addAll(rules);
    }

    public void setMaxTaskCount(int maxTaskCount) {
        // The limit becomes the larger of the current limit and taskCount plus the requested
        // headroom. At taskCount 990, setMaxTaskCount(50) gives 1040, while setMaxTaskCount(5)
        // keeps 1000.
        this.maxTaskCount = Math.max(this.maxTaskCount, taskCount + maxTaskCount);
    }

    public void raise(RaiseEventSource source, T context) {
        context._raiseEventTypeFlag = source.getEventType();
        context.setDataEntities(source.getRowDataEntities());
        // Only the outermost call resets the counter and the limit. With the default limit and 998
        // actions already run in a chain, a nested raise can run just 2 more.
        if (depth == 0) {
            taskCount = 0;
            maxTaskCount = DEFAULT_MAX_TASK_COUNT;
        }
        depth++;
        try {
            for (Map<String, Object> rule : rules) {
                // For events other than FieldChanged, every rule of the entity runs. fields is
                // read only for field changes, and it must then be a Collection, or the cast
                // throws.
                if (!source.getEntityType().getName().equals(rule.get("entity"))
                        || source.getEventType() == RaiseEventType.FieldChanged
                        && !((Collection<?>) rule.get("fields")).contains(source.getFieldKey())) {
                    continue;
                }
                // Reaching the limit ends this call at once and skips the remaining rules; finally
                // still lowers depth.
                if (taskCount >= maxTaskCount) {
                    return;
                }
                taskCount++;
                ((BRAction) rule.get("action")).execute(context);
            }
        } finally {
            // The decrement happens in finally so that an action that throws still leaves depth
            // balanced, and the next top-level raise resets the counters.
            depth--;
        }
    }
}
