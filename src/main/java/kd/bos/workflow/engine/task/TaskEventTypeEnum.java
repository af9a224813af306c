/*
 * Names the kinds of task events, each constant carrying a dotted "wf." code string that getCode
 * returns.
 */
package kd.bos.workflow.engine.task;

/**
 * 任务事件类型
 */
public enum TaskEventTypeEnum {
    /**
     * 转交任务事件
     */
    TASK_TRANSFER_EVENT("wf.TaskTransferEvent"),
    /**
     * 撤回转交任务事件
     */
    TASK_WITHDRAW_TRANSFER_EVENT("wf.TaskWithdrawTransferEvent"),
    /**
     * 创建任务事件
     */
    TASK_CREATE_EVENT("wf.TaskCreateEvent"),
    /**
     * 撤回新建任务事件
     */
    TASK_WITHDRAE_EVENT("wf.TaskWithdrawEvent"),
    /**
     * 协同请求事件
     */

    TASK_COORDINATE_REQ_EVENT("wf.TaskCoordinateReqEvent"),
    /**
     * 撤回协同请求事件
     */
    TASK_COORDINATE_REQ_WITHDRAW_EVENT("wf.TaskCoordinateReqWithdrawEvent"),
    /**
     * 协同应答事件
     */
    TASK_COORNATE_REPLY_EVENT("wf.TaskCoordinateReplyEvent"),
    /**
     * 协同应答撤回事件
     */
    COORNARTE_TASK_REPLY_WITHDRAW_EVENT("wf.CoordinateTaskReplyWithdrawEvent"),
    /**
     * 任务催办事件
     */
    TASK_REMINDER_EVENT("wf.TaskRemindEvent"),
    /**
     * 任务知会事件
     */
    TASk_CIRCULATE_EVENT("wf.TaskCirculateEvent"),
    /**
     * 任务完成事件
     */
    COMPLATE_TASK_EVENT("wf.CompleteTaskEvent"),
    /**
     * 修改任务参与人事件
     */
    UPDATE_TASK_PARTICIPANT_EVENT("wf.UpdateTaskParticipantEvent");


    /**
     * Enum constants are single shared instances, so setCode changes the code seen by every user
     * of that constant for the life of the class.
     */
    private String code;

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    TaskEventTypeEnum(String code) {
        this.code = code;
    }

}
