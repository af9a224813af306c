package kd.bos.workflow.engine.impl.calculator;

/**
 * 常量定义
 *
 */
public final class CalculatorConstants {

    /** 宏 initiator */
    public static final String MACRO_INITIATOR = "initiator";
    /** 宏 lastAssignee */
    public static final String MACRO_LASTASSIGNEE = "lastAssignee";
    /** 宏 Assignee */
    public static final String MACRO_ASSIGNEE = "Assignee";
    /** 宏 AuditNumber */
    public static final String MACRO_AUDITNUMBER = "AuditNumber";
    /** 宏 Comment */
    public static final String MACRO_COMMENT = "Comment";
    /** 宏 Bill */
    public static final String MACRO_BILL = "Bill";
    /** 宏 SubProcessResult */
    public static final String MACRO_SUBPROCESSRESULT = "SubProcessResult";
    /** 宏 NodeName */
    public static final String MACRO_NODENAME = "NodeName";
    /** 宏 ExecutionType */
    public static final String EXECUTION_TYPE = "ExecutionType";
    /** 执行结果操作key */
    public static final String EXECUTE_RESULT = "ExecuteResult";
    /** 分支结果操作key */
    public static final String FORKRESULT_TYPE = "ForkResult";
    /** 自定义事件 */
    public static final String MACRO_EVENT = "event";
    /** ExtraParams的参数 */
    public static final String EXTRAPARAMS_VARIABLESCOPE = "variableScope";
    /** ExtraParams的参数 */
    public static final String EXTRAPARAMS_PARTICIPANTMODELENTITY = "participantModelEntity";
    /** ExtraParams的参数 orgIds */
    public static final String EXTRAPARAMS_ORGIDS = "orgIds";
    /** 参与对象 */
    public static final String PARTICIPANTVARIABLE = "participant";
    /**
     * 获取当前参与对象
     */
    public static final String GETPARTICIPANTS = "#{participantCalc.getParticpants}";
    /**
     * 获取当前参与对象的参与人count
     */
    public static final String GETPARTICIPANTCOUNT = "#{participantCalc.getParticpantCount}";
    /**
     * 参与对象计算器的变量名
     */
    public static final Object PARTICIPANTCALC = "participantCalc";
    /**
     * 对象完成情况
     */
    public static final String COMPLETION = "#{participantCalc.hasCompleted}";

}
