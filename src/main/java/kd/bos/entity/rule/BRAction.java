package kd.bos.entity.rule;

/**
 * 业务规则动作基类
 */
public abstract class BRAction {

    /**
     * 执行规则动作
     *
     * @param executeContext 执行上下文
     */
    public abstract void execute(BRExecuteContext executeContext);
}
