/*
 * Constant texts naming why a process instance, execution or task was ended or removed. The class
 * is final and holds only string constants, so callers compare with these exact values.
 */
package kd.bos.workflow.engine.history;

public final class DeleteReason {

    public static final String PROCESS_INSTANCE_DELETED = "process instance deleted";
    public static final String EXECUTION_DELETED = "execution deleted";
    public static final String TERMINATE_END_EVENT = "terminate end event";
    public static final String TERMINATE_WITHDRAW_BILL = "terminate by withdraw";
    public static final String BOUNDARY_EVENT_INTERRUPTING = "boundary event";
    public static final String EVENT_SUBPROCESS_INTERRUPTING = "event subprocess";
    public static final String EVENT_BASED_GATEWAY_CANCEL = "event based gateway cancel";
    public static final String TASK_COMPLETE = "task complete";
    public static final String TASK_SKIP = "task skip";
    /**
     * This value and FORK_JUMPORREJECT use underscores instead of spaces. Equality checks need the
     * constant, not a retyped phrase.
     */
    public static final String FIRST_USERTASK_SKIP = "first_usertask_skip";
    public static final String TASK_WITHDRAW = "task withdraw";
    public static final String FORK_JUMPORREJECT = "fork_jumpOrReject";
    public static final String PROCESS_INSTANCE_WITHDRAW = "process instance withdraw"; // 撤回关闭流程实例
    public static final String YUNZHIJIATASK_COMPLETED = "yunzhijiaTask completed";
    public static final String YUNZHIJIATASK_REMOVEINSTANCE = "multiInstance delete";
    public static final String COMPENSATION_DELETED = "compensation delete"; // 补偿抛错的reason
}
