/*
 * Holds the string keys, data-type names, operator codes and tip durations that conditional-rule
 * code compares against, plus getters that return localized labels for each kind of rule
 * condition. Every member is static and the constructor is private, so callers use the values
 * directly and never create an instance. Several names share one value, so code that matches a raw
 * string cannot tell which constant produced it.
 */
package kd.bos.workflow.engine.rule.condition.constants;

import kd.bos.dataentity.resource.ResManager;

public final class ConditionalRuleConstants {
	
	/**
	 * Form id, followed by lowercase field keys grouped with it.
	 */
	public final static String FORMID = "wf_conditionrule_update";
	public final static String FIELD_PROCESSNAME = "processname";
	public final static String FIELD_PROCESSVERSION = "processversion";
	public final static String FIELD_SEQUENCEFLOWID = "sequenceflowid";
	public final static String FIELD_SOURCENODENAME = "sourcenodename";
	public final static String FIELD_TARGETNODENAME = "targetnodename";
	public final static String FIELD_APPROVALNODE = "approvalnode";
    public final static String FIELD_NODE = "node";
    public final static String FIELD_TYPE = "type";
    public final static String FIELD_VALIDTIME = "validtime";
    public final static String FIELD_ELEMENTID = "elementid";
    public final static String FIELD_DEFAULT_CONDITION = "defaultcondition";
    public final static String FIELD_HEADER = "header";
    public final static String FIELD_TITLE = "title";
    public final static String FIELD_SUBTITLE = "subtitle";
	
	/**
	 * TIP_TIME_SHORT is 3000 and TIP_TIME is 5000, so the short tip lasts three fifths as long as
	 * the default.
	 */
	public static final int TIP_TIME_SHORT = 3000;
    public static final int TIP_TIME = 5000;
    
    /**
     * DATATYPE_NUMBER holds the same "number" string as KEY_NUMBER, so a plain "number" value
     * matches both.
     */
    public static final String DATATYPE_NUMBER = "number";
    public static final String DATATYPE_STRING = "string";
    public static final String DATATYPE_BOOLEAN = "boolean";
    public static final String DATATYPE_DATE = "date";
    public static final String DATATYPE_DATETIME = "datetime";
    public static final String DATATYPE_ENUM = "enum";
    public static final String DATATYPE_BASEDATA = "basedata";
    /**
     * User and org carry the DATATYPE_BASEDATA prefix in their names, but their values are just
     * "user" and "org". A check for "basedata" alone does not match them.
     */
    public static final String DATATYPE_BASEDATA_USER = "user";
    public static final String DATATYPE_BASEDATA_ORG = "org";
    
	/**
	 * These are camel-case keys, distinct from the lowercase CONDITION_ keys below. A lookup must
	 * use the exact case.
	 */
	public static final String KEY_FIELDNAME = "fieldName";
	public static final String KEY_FIELDTYPE = "fieldType";
	public static final String KEY_FIELDCAPTION = "fieldCaption";
	public static final String KEY_COMPARETYPES = "compareTypes";
	public static final String KEY_COMPAREGROUPID = "compareGroupID";
	public static final String KEY_COMPARETYPE = "compareType";
	public static final String KEY_VALUETYPE = "valueType";
	public static final String KEY_VALUE = "value";
	public static final String KEY_COMMVAL = "commVal";
	public static final String KEY_FIELDVAL = "fieldVal";
	public static final String KEY_FUNCVAL = "funcVal";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_NAME = "name";
	public static final String KEY_ITEMS = "items";
	/**
	 * KEY_TYPE, FIELD_TYPE and CHANGED_TYPE all hold "type", so they collide if used in one map.
	 */
	public static final String KEY_TYPE = "type";
	public static final String KEY_ENTITYID = "entityId";
	public static final String KEY_LEFTBRACKET = "leftBracket";
	public static final String KEY_RIGHTBRACKET = "rightBracket";
	public static final String KEY_LOGIC = "logic";
	
	// 条件字段
	public static final String CONDITION_LEFTBRACKET = "leftbracket";
	public static final String CONDITION_EXPRESSION = "expression";
	public static final String CONDITION_COMPARETYPE = "comparetype";
	public static final String CONDITION_VALUETYPE = "valuetype";
	public static final String CONDITION_VALUE = "value";
	public static final String CONDITION_RIGHTBRACKET = "rightbracket";
	/**
	 * Its value is "logaic", while KEY_LOGIC is "logic", so data written under one key is not
	 * found under the other.
	 */
	public static final String CONDITION_LOGAIC = "logaic";
	public static final String CONDITION_HASQUOTES = "hasquotes";
	/**
	 * CONDITION_ID and CHANGED_ID are both "id". entryPath and isHideExp are camel-case, unlike
	 * the rest of this group.
	 */
	public static final String CONDITION_ID = "id";
	public static final String CONDITION_ENTRYPATH = "entryPath";
	public static final String CONDITION_ENTITYNUMBER = "entitynumber";
	public static final String CONDITION_ISHIDEEXP = "isHideExp";
	
	// 逻辑加
	public static final String LOGIC_ADD = "&&";
	// 等于
	public static final String OPER_EQUAL = "==";
	// 不等于
	public static final String OPER_NOTEQUAL = "!=";
	// 小于
	public static final String OPER_LT = "<";
	// 大于
	public static final String OPER_GT = ">";
	// 大于等于
	public static final String OPER_GTEQUAL = ">=";
	// 小于等于
	public static final String OPER_LTEQUAL = "<=";
	// 包含
	public static final String OPER_CLK = "CL";
	// 不包含
	public static final String OPER_CNL = "NC";
	// 左包含
	public static final String OPER_LK = "LK";
	// 不左包含
	public static final String OPER_NL = "NL";
	// 属于
	public static final String OPER_BELONG = "BL";
	// 不属于
	public static final String OPER_NOTBELONG = "NB";
	// 包含
	public static final String OPER_CBELONG = "IN";
	// 都不包含
	public static final String OPER_CNOTBELONG = "NI";
	// 真
	public static final String OPER_ISTRUE = "ISTRUE";
	// 假
	public static final String OPER_ISFALSE = "ISFALSE";
	// 为空
	public static final String OPER_EMPTY = "empty";
	// 不为空
	public static final String OPER_NOTEMPTY = "notempty";
	// 开始于
    public static final String OPER_BS = "BS";
    /**
     * Operators come in two forms: symbols such as "==" and ">=", and letter codes such as "LK"
     * and "BL". Code matches the value rather than the name; for example, OPER_CLK holds "CL" and
     * OPER_CBELONG holds "IN".
     */
    public static final String OPER_BO = "BO";
    // 包含于
    public static final String OPER_CS = "CS";
    public static final String OPER_BR = "BR";
    public static final String OPER_NR = "NR";
    
    /**
     * CHANGED_VALUE and CHANGED_OLDVALUE are separate keys, "value" and "oldValue". CHANGED_VALUE
     * has the same value as CONDITION_VALUE and KEY_VALUE.
     */
    public static final String ITEM_CHANGEDDATA = "changedData";
    public final static String CHANGED_ID = "id";
    public final static String CHANGED_TYPE = "type";
    public final static String CHANGED_VALUE = "value";
    public final static String CHANGED_OLDVALUE = "oldValue";
    /**
     * The separator is a single dot. String.split takes a regular expression, so passing this
     * value there unescaped would match any character.
     */
    public final static String SEPARATOR = ".";
	
    /**
     * The private constructor blocks instantiation, leaving the class as a holder of static
     * members only.
     */
    private ConditionalRuleConstants(){}
    
    /**
     * Each getter calls ResManager.loadKDString with a Chinese default text, a resource key and
     * the bos-wf-engine project. The label is therefore looked up on every call rather than fixed
     * when the class loads.
     */
    public static String getSequenceFlowText() {
        return ResManager.loadKDString("连线流转条件", "ConditionalRuleType_1", "bos-wf-engine");
    }

    public static String getAutoApprovalText() {
        return ResManager.loadKDString("自动审批条件", "ConditionalRuleType_2", "bos-wf-engine");
    }

    public static String getParticipantText() {
        return ResManager.loadKDString("参与人条件", "ConditionalRuleType_3", "bos-wf-engine");
    }

    public static String getProcessStartUpText() {
        return ResManager.loadKDString("流程启动条件", "ConditionalRuleType_4", "bos-wf-engine");
    }
    
    /**
     * The resource keys do not follow method order. This getter uses ConditionalRuleType_15, and
     * across all twenty getters the keys run from 1 to 20, each used once.
     */
    public static String getEventStartUpText() {
        return ResManager.loadKDString("事件启动条件", "ConditionalRuleType_15", "bos-wf-engine");
    }

    public static String getSkipText() {
        return ResManager.loadKDString("跳过条件", "ConditionalRuleType_5", "bos-wf-engine");
    }

    /**
     * This getter uses key 20, the highest. A new getter needs an unused key, or it would return
     * another rule's text.
     */
    public static String getCloseProcessText() {
        return ResManager.loadKDString("关闭流程条件", "ConditionalRuleType_20", "bos-wf-engine");
    }

    public static String getTaskCenterText() {
        return ResManager.loadKDString("任务中心条件", "ConditionalRuleType_6", "bos-wf-engine");
    }

    public static String getConfigSchemeText() {
        return ResManager.loadKDString("方案适用条件", "ConditionalRuleType_7", "bos-wf-engine");
    }

    public static String getMsgSendRuleText() {
        return ResManager.loadKDString("消息发送规则", "ConditionalRuleType_8", "bos-wf-engine");
    }

    /**
     * Both audit-points labels use keys out of sequence, 18 here and 9 just below. Swapping them
     * would swap the texts shown.
     */
    public static String getAuditPointsRuleText() {
        return ResManager.loadKDString("审批要点条件", "ConditionalRuleType_18", "bos-wf-engine");
    }

    public static String getAuditPointsBizRuleText() {
        return ResManager.loadKDString("自动检查项业务规则", "ConditionalRuleType_9", "bos-wf-engine");
    }

    public static String getTaskSubjectRuleText() {
        return ResManager.loadKDString("任务主题条件", "ConditionalRuleType_10", "bos-wf-engine");
    }

    public static String getBillSubjectRuleText() {
        return ResManager.loadKDString("单据主题条件", "ConditionalRuleType_11", "bos-wf-engine");
    }

    public static String getTimingWaitText() {
        return ResManager.loadKDString("跳出条件", "ConditionalRuleType_12", "bos-wf-engine");
    }

    public static String getTaskCloseRuleText() {
        return ResManager.loadKDString("任务关闭条件", "ConditionalRuleType_13", "bos-wf-engine");
    }

    public static String getDataConvergenceRuleText() {
        return ResManager.loadKDString("数据聚合条件", "ConditionalRuleType_14", "bos-wf-engine");
    }

    public static String getExeConditionRuleText() {
        return ResManager.loadKDString("执行条件", "ConditionalRuleType_16", "bos-wf-engine");
    }

    public static String getBatchOpRuleText() {
        return ResManager.loadKDString("批量处理条件", "ConditionalRuleType_17", "bos-wf-engine");
    }

    /**
     * This is the last getter, but it uses key 19, not the highest number.
     */
    public static String getDelegateSettingRuleText() {
        return ResManager.loadKDString("委托条件", "ConditionalRuleType_19", "bos-wf-engine");
    }
}
