/*
 * Property keys that EventLogEntryEntityImpl passes straight to get and set calls on its backing
 * dynamic object, so changing a spelling here changes which property is read or written. The keys
 * mix camelCase and all-lowercase forms. Next to the LOGLEVEL key stand three constants holding
 * the literals biz, task and job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class EventLogEntryEntityConstants {

    public static final String TYPE = "type";     //最大长度255
    public static final String PROCESSDEFITIONID = "processDefinitionId";
    public static final String PROCESSINSTANCEID = "processInstanceId";
    public static final String EXECUTIONID = "executionId";
    public static final String TASKID = "taskId";
    public static final String TIMESTAMP = "timeStamp";        //DateTime
    public static final String USERID = "userId";
    public static final String DATA = "data";
    public static final String BUSINESSKEY = "businessKey";
    public static final String JOBID = "jobId";
    // 单据编号
    public static final String BILLNO = "billno";
    // 触发源老任务ID
    public static final String SRCJOBID = "srcjobid";

    public static final String TRACENO = "traceno";
    public static final String JOBTYPE = "jobtype";

    public static final String ELEMENTID = "elementId";
    public static final String LOGLEVEL = "loglevel";
    public static final String ACTINSTID = "actinstid";
    public static final String LOGLEVEL_BIZ = "biz";
    public static final String LOGLEVEL_TASK = "task";
    public static final String LOGLEVEL_JOB = "job";

    public static final String LOGDATA = "logdata";

    public static final String LOGDATA_TAG = "logdata_tag";
    public static final String PROCESSTYPE = "processtype";
}
