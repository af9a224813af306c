/*
 * Holds property-name strings for execution fields, used when building filters and reading values,
 * plus the integer codes for abort type. Names are used exactly as written: some are camelCase and
 * some all lowercase, so a filter must use the constant rather than a retyped name. For example,
 * the conversion manager filters historic process instances by BIZTRACENO and by PROCESSTYPE equal
 * to ModelType.BizFlow.name().
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * Only static constants are declared here, and the class holds no state.
 */
public class ExecutionEntityConstants {
    
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    
    public static final String STARTUSERID = "startUserId";
    public static final String LOCKTIME = "lockTime";
    
    public static final String ACTIVITYID = "activityId";
    public static final String PROCESSDEFITIONID = "processDefinitionId";
    public static final String PROCESSINSTANCEID = "processInstanceId";
    public static final String PARENTID = "parentId";
    public static final String SUPEREXECUTIONID = "superExecutionId";
    public static final String SUPERPROCINSTID = "superProcInstId";
    public static final String ROOTPROCESSINSTANCEID = "rootProcessInstanceId";
    
    /**
     * BUSINESSKEY and ENTITYNUMBER name the pair that identifies a bill, and conversion records
     * keep the same pair for source and target.
     */
    public static final String BUSINESSKEY = "businessKey";
    public static final String BILLNO = "billno";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String CURRENTTASKID = "currentTaskId";
    public static final String CURRENTACTINSTID = "currentActInstId";
    /**
     * 挂起状态
     */
    public static final String SUSPENSIONSTATE = "suspensionState";
    public static final String ACTIVE = "active";
    public static final String SCOPE = "scope";
    public static final String BILLEXECUTION = "billexecution";
    public static final String CONCURRENT = "concurrent";
    public static final String EVENTSCOPE = "eventScope";
    public static final String MULTIINSTANCEROOT = "multiInstanceRoot";
    /**
     * COUNTENABLED pairs with isCountEnabled on the execution; the count fields below are property
     * names only.
     */
    public static final String COUNTENABLED = "countEnabled";

    /**
     * 整条流程触发的事件数目
     */
    public static final String EVENTSUBSCRIPTIONCOUNT = "eventSubscriptionCount";
    /**
     * 整条流程的任务数目
     */
    public static final String TASKCOUNT = "taskCount";
    public static final String JOBCOUNT = "jobCount";
    /**
     * 整条流程中的定时作业数目
     */
    public static final String TIMERJOBCOUNT = "timerJobCount";
    public static final String SUSPENDEDJOBCOUNT = "suspendedJobCount";
    public static final String DEADLETTERJOBCOUNT = "deadLetterJobCount";
    public static final String VARIABLECOUNT = "variableCount";
    public static final String IDENTITYLINKCOUNT = "identityLinkCount";

    public static final String SUBJECT = "subject";
    public static final String ACTIVITYNAME = "activityName";
    public static final String ENTRABILLNAME = "entraBillName";
    public static final String MAINORGID = "mainOrgId";
    public static final String ORGVIEWID = "orgviewid";
    public static final String SCHEMEID = "schemeId";
    public static final String TESTINGPLANID = "testingPlanId";
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid"; 
    /**
     * Values of this field group process instances; the conversion manager collects keys for every
     * BizFlow instance that shares one value.
     */
    public static final String BIZTRACENO = "biztraceno";
    public static final String BILLTYPE = "billType";
    public static final String BUSINESSID = "businessid";
    public static final String BATCHNUMBER = "batchnumber";
    /**
     * 流程类型
     * @see kd.bos.workflow.engine.impl.persistence.entity.design.ModelType
     */
    public static final String PROCESSTYPE = "processtype";

    /**
     * 申请人及国际化
     */
    public static final String STARUSERNAMEFORMAT = "starUserNameFormat";

    /**
     * 当前任务的处理人（显示名称）
     */
    public static final String PRESENTASSIGNEE = "presentassignee";

    public static final String ABORTTYPE = "aborttype";

    /**
     * Codes stored under ABORTTYPE: 0, 1 and 2. The value 0 matches the default that
     * ExecutionEntity.getAbortType returns.
     */
    public static final int ABORTTYPEVALUE_NOMARL = 0;

    public static final int ABORTTYPEVALUE_BILLABORT = 1;

    public static final int ABORTTYPEVALUE_BILLWIDTHDRAW = 2;

    public static final String PRIORITYSHOW = "priorityshow";

    /**
     * Property name for the flag read through isSubProcess.
     */
    public final static String ISSUBPROCESS = "issubprocess";
}
