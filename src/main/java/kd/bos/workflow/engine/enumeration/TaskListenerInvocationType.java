package kd.bos.workflow.engine.enumeration;

/**
 * 任务监听器 调用类型
 * 
 */
public enum TaskListenerInvocationType
{

    /** 撤回 **/
    WITHDRAW,
    /** 非撤回 **/
    NOTWITHDRAW,
    /** 是否可撤回 **/
    CANWITHDRAW,
    /**
     * 任务创建后事件
     */
    AFTERCREATE;

}
