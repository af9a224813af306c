/*
 * String codes naming why a node, task or process instance was skipped or ended. They cover boot
 * and non-boot nodes, skip conditions, missing or repeated participants, dynamic and admin jumps,
 * forced aborts, parent-process actions, bill abort and withdraw, timeouts, add-sign jumps,
 * freezing and errors. The class has only constants, each documented in place.
 */
package kd.bos.workflow.engine.history;

/**
 * Values mix letter case, as in bootNode, FirstUserTask, AUTOAUDIT and parentProcessWithdraw. Java
 * string equality is case-sensitive, so compare against these constants instead of retyping the
 * text.
 */
public class SkipReason {

    /**
     * 引导节点
     */
    public static final String BOOTNODE = "bootNode";

    /**
     * 非引导节点
     */
    public static final String NONBOOTNODE = "nonBootNode";

    /**
     * 当首节点为非开始节点时，则首个人工节点跳过
     */
    public static final String FIRSTUSERTASK = "FirstUserTask";

    /**
     * 满足跳过条件时跳过
     */
    public static final String MEETSKIPCONDITION = "MeetSkipCondition";

    /**
     * 无处理人，直接超时时间跳过
     */
    public static final String NOPARTICIPANT = "NoParticipant";

    /**
     * 处理人为同一组人时跳过
     */
    public static final String SAMEPARTICIPANT = "SameParticipant";

    /**
     * 动态跳转目标节点跳过
     */
    public static final String DYNAMICJUMP = "DynamicJump";

    /**
     * 管理员操作强制终止
     */
    public static final String FORCEABORT = "ForceAbort";

    /**
     * 管理员操作移动节点
     */
    public static final String PERSONJUMP = "PersonJump";

    /**
     * 父流程动态跳转 子流程跳过
     */
    public static final String PARENTPROCESSJUMP = "ParentProcessJump";

    /**
     * 父流程强制终止 子流程强制终止
     */
    public static final String PARENTPROCESSABORT = "ParentProcessAbort";

    /**
     * 父流程撤回 子流程强制终止
     */
    public static final String PARENTPROCESSWITHDRAW = "parentProcessWithdraw";

    /**
     * 任务超时跳过
     */
    public static final String EXPIRESKIP = "ExpireSkip";

    /**
     * 单据上流程因终止流程操作流程删除
     */
    public static final String BILLABORT = "BillAbort";

    /**
     * 单据撤回时流程实例跳过
     */
    public static final String BILLWITHDRAWJUMP = "BillWithdrawJump";

    /**
     * 单据异常终止
     */
    public static final String BILLEXCEPABORT = "BillExcepAbort";

    /**
     * 跳过，解决前加签，任务跳转到加签人
     */
    public static final String ADDSIGN = "AddSignBeforeJump";

    /**
     * 跳过，审批引擎冻结，审批人自动跳过
     */
    public static final String AUTOAUDIT = "AUTOAUDIT";

    /**
     * 异常后终止流程（自动执行任务表达式等）
     */
    public static final String TERMINATEPROCWHENEXCEPTIONOCCURS = "TerminateProcWhenExceptionOccurs";

    /**
     * 冻结标识，用于判断冻结ID是否匹配
     */
    public static final String FROZEN = "FROZEN";

    /**
     * 自动撤回时，源单据上流程实例跳过（i.e.非同一单据 ）
     */
    public static final String NOSAMEBILL = "NonSameBill";
    /**
     * 信任的重提场景中 撤销重提根流程实例 退回上一个节点，流程实例不能跳过
     */
    public static final String REJECTTOBACKNOTSKIP = "RejectToBackNotSkip";
}
