/*
 * Defines the string keys that name dynamic properties of workflow elements. They cover
 * participants, message receivers, automatic circulators and coordinators, person range settings
 * with their blacklist and allowlist, and gateway conditions.
 */
package kd.bos.workflow.bpmn.model.dynamicpartial;

public class DynamicPartialConstant {

    /**
     *  动态属性:参与者
     */
    public static final String PARTICIPANT = "participant";

    /**
     * 动态属性:消息事件接收人
     */
    public static final String MSGRECEIVER = "receiver";
    /**
     * 动态属性:消息发送节点接收人
     */
    public static final String INMSGRECEIVER = "inMsg.receiver";
    /**
     * 动态属性:消息接收节点接收人
     */
    public static final String OUTMSGRECEIVER = "outMsg.receiver";

    /**
     * 动态属性：任务节点（子流程）自动抄送人
     */
    public static final String AUTOCIRCULATOR = "circulator";
    /**
     * 动态属性：任务节点（子流程）自动协作人
     */
    public static final String AUTOCOORDINATOR = "coordinator";

    /**
     * 动态属性:人员范围分配
     */
    public static final String PERSONRANGESETTING = "personRangeSetting";

    /**
     * 人员范围分配：禁止驳回给提交者的黑名单人
     */
    public static final String BLACKLISTOR = "blacklistor";

    /**
     * 人员范围分配：允许审批的白名单人员
     */
    public static final String ALLOWLISTOR = "allowlistor";
	
 	/**
     * 动态属性:网关节点根据条件(ad_basedata)及规则(wf_conditionalrule)确定流出线
     */
    public static final String CONDITION = "condition";

    public static final String SUBJECT = "subject";

    public static final String BILLSETTING = "billSetting";

}
