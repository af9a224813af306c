/*
 * String keys naming kinds of task handling log records. The class holds only these constants and
 * has no behaviour.
 */
package kd.bos.workflow.engine.task;

public class TaskHandleLogType {

    /**
     * 转交撤回
     */
    public static final String TRANSFER = "transfer";
    /**
     * 流程传阅
     */
    public static final String CIRCULATION = "circulation";
    /**
     * 流程催办
     */
    public static final String REMINDERS = "reminders";
    /**
     * 协同回复撤回
     */
    public static final String COORDINATE = "coordinate";


}
