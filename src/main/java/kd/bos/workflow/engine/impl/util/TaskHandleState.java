/*
 * Three handling states for a to-do: absent, running, retrying.
 */
package kd.bos.workflow.engine.impl.util;

public enum TaskHandleState {
    /**
     * 不存在的待办
     */
    NOTEXIST,
    /**
     * 单据正在流转
     */
    ISRUNNING,
    /**
     * 流程正在重试
     */
    ISRETRYING
}
