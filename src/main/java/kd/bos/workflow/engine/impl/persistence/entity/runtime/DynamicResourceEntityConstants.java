package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 动态资源类
 */
public class DynamicResourceEntityConstants {

    /**
     * 名称
     */
    public static final String NAME = "name";

    /**
     * 流程定义id
     */
    public static final String PROCESSDEFINEID = "processDefineId";

    /**
     * 流程实例id
     */
    public static final String PROCESSINSTANCEID = "processInstanceId";

    /**
     * 活动id
     */
    public static final String ACTIVITYID = "activityId";

    /**
     * 活动实例id
     */
    public static final String ACTIVITYINSTANCEID = "activityInstanceId";

    /**
     * 资源内容
     */
    public static final String CONTENT = "content";

    /**
     * 创建类型
     */
    public static final String TYPE = "type";

    /**
     * 所属者id
     */
    public static final String OWNERID = "ownerId";

    /**
     * 任务id
     */
    public static final String TASKID = "taskId";
}
