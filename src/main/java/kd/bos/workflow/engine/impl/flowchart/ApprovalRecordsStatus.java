package kd.bos.workflow.engine.impl.flowchart;

/**
 * 审批记录类型
 */
public enum ApprovalRecordsStatus {
    /**
     * 当前任务的处理信息
     */
    CURRENT,
    /**
     * 最新的记录
     */
    LATEST,
    /**
     * 历史的所有记录
     */
    HISTORY,
    /**
     * 历史的当前记录
     */
    CURRENTHISTORY
}
