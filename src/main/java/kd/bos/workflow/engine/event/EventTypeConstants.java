package kd.bos.workflow.engine.event;

/**
 * 事件类型
 * 
 */
public final class EventTypeConstants
{

    /**
     * 正常处理
     */
    public final static String TYPE_NORMAL = "normal";
    /**
     * 流转处理
     */
    public final static String TYPE_JUMP = "jump";
    /**
     * 驳回处理
     */
    public final static String TYPE_REJECT = "reject";

    /**
     * 任务参与者计算
     */
    public final static String TYPE_CALCULATE_PARTICIPANT = "calculate_participant";
}
