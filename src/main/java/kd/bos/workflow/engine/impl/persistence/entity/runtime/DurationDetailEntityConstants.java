package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 	流程/任务时长明细表 Entity Constants
 */
public class DurationDetailEntityConstants {

    /**流程编码*/
    public static final String PROCESSNUMBER = "processnumber";

    /**流程名称*/
    public static final String PROCESSNAME = "processname";

    /**业务key*/
    public static final String BUSINESSKEY = "businesskey";

    /**流程定义ID*/
    public static final String PROCESSDEFINITIONID = "processdefinitionid";

    /**流程实例ID*/
    public static final String PROCESSINSTANCEID = "processinstanceid";

    /**节点标识*/
    public static final String ACTIVITYID = "activityid";

    /**节点名称*/
    public static final String ACTIVITYNAME = "activityname";

    /**节点实例ID*/
    public static final String ACTIVITYINSTANCEID = "activityinstanceid";

    /**任务ID*/
    public static final String TASKID = "taskid";

    /**挂起时间*/
    public static final String SUSPENDTIME = "suspendtime";

    /**撤销挂起时间*/
    public static final String UNDOSUSPENDTIME = "undosuspendtime";

    /**挂起时长(ms)*/
    public static final String SUSPENDDURATION = "suspendduration";

    /**日历时长(ms)*/
    public static final String CALENDARDURATION = "calendarduration";

    /**相对时长(ms)*/
    public static final String REALDURATION = "realduration";

    /**挂起原因*/
    public static final String SUSPENDREASON = "suspendreason";

    /**挂起操作人*/
    public static final String SUSPENDERID = "suspenderid";

    /**异常类型*/
    public static final String ERRORTYPE = "errortype";

    /**挂起类型*/
    public static final String TYPE = "type";

    /**创建人*/
    public static final String CREATORID = "creatorid";

    /**修改人*/
    public static final String MODIFIERID = "modifierid";


}
