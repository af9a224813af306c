/*
 * Holds the string keys under which event-triggered process log fields are stored and read, plus
 * the scene values that label where in event handling a log entry was written. EventLogEntityImpl
 * passes each field key both to @SimplePropertyAttribute and to its DynamicObject get and set
 * calls, so renaming a key changes the stored property name on both sides at once. The class is
 * final and has only static constants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

/**
 * common constants for event log
 */
public final class EventLogConstants {

    /** 业务标识 */
    public static final String BUSINESSKEY = "businesskey";

    /** 单据标识 */
    public static final String ENTITYNUMBER = "entitynumber";

    /** 事件标识 */
    public static final String EVENTNUMBER = "eventnumber";

    /** 日志内容 */
    public static final String CONTENT = "content";

    /** 场景 */
    public static final String SCENE = "scene";

    /** 任务ID */
    public static final String JOBID = "jobid";

    /** 事件ID */
    public static final String EVENTID = "eventid";

    /** 服务ID */
    public static final String SERVICEID = "serviceid";

    /** 订阅关系ID */
    public static final String SUBSCRIBEID = "subscribeid";

    /** 判断是否有事件场景 */
    public static final String SCENE_JUDEHAVEEVENT = "judeHaveEvent";

    /** 创建任务并发送消息场景 */
    public static final String SCENE_CREATEJOBANDSENDMQ = "createJobAndSendMQ";

    /** 分发事件任务场景 */
    public static final String SCENE_DISPATCHEVENTJOB = "dispatchEventJob";

    /** 执行服务场景 */
    public static final String SCENE_EXCUTESERVICE = "excuteService";

    /** 接收任务场景 */
    public static final String SCENE_JOBRECEIVE = "jobReceive";

    public static final String LOGDATA = "logdata";

    public static final String LOGDATA_TAG = "logdata_tag";
}
