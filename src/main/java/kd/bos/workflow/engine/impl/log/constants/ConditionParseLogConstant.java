/*
 * Holds the string keys of the fields in a condition parse log record. ConditionParseLogEntityImpl
 * uses each key in three places: to write the field into its dynamic object, to read it back, and
 * as a key of the map that getPersistentState returns. Changing a value therefore renames the
 * stored field and the persisted key together.
 */
package kd.bos.workflow.engine.impl.log.constants;

/**
 * 条件解析日志的关键字段
 */
public class ConditionParseLogConstant {
    /**
     * 解析日志ID
     */
    public static final String ID = "id";
    /**
     * 流程定义ID
     */
    public static final String PROCESS_DEFINITION_ID = "processdefinitionid";
    /**
     * 流程实例ID
     */
    public static final String PROCESS_INSTANCE_ID = "processinstanceid";
    /**
     * 执行ID
     */
    public static final String EXECUTION_ID = "executionid";
    /**
     * 节点ID
     */
    public static final String ACTIVITY_ID = "activityid";
    /**
     * 节点活动实例ID
     */
    public static final String ACTIVITY_INST_ID = "activityinstid";
    /**
     * 执行时间
     */
    public static final String OP_DATE = "opdate";
    
    /**
     * 流程表达式
     */
    public static final String EXPRESSION = "expression";
    /**
     * 解析日志
     */
    public static final String LOG_MSG = "logmsg";
    /**
     * 解析日志具体内容
     */
    public static final String LOG_MSG_TAG = "logmsg_tag";
    
    
    /**
     * 业务主键
     */
    public static final String BUSINESS_KEY = "businesskey";
    /**
     * 关键字
     */
    public static final String KEYWORD = "key";
    
    /**
     * Key of the user name on the record; it is the same string as LogItemConstants.USERNAME, so
     * both constant classes address one field.
     */
    public static final String USER_NAME = "username";
    /**
     * Key of the operation name; it is the same string as LogItemConstants.OPNAME.
     */
    public static final String OP_NAME = "opname";
    /**
     * Key of the operation description; it is the same string as LogItemConstants.OPDESC.
     */
    public static final String OP_DESC = "opdesc";
    /**
     * 流程名称
     */
    public static final String PROCESS_NAME = "processname";
    /**
     * 条件名称
     */
    public static final String ITEM_NAME = "itemname";
    /**
     * 实体编码
     */
    public static final String ENTITY_NUMBER = "entitynumber";
    /**
     * 关联基础单据编号
     */
    public static final String BILL_NO = "billno";
    /**
     * 上级流程名称
     */
    public static final String SUPER_PROCESS_NAME = "superprocessname";
}
