/*
 * Lists the kinds of workflow condition and maps raw keys back to a kind. Each kind carries a
 * string key, a domain, a localized label and two flags. valueOf(String, boolean) resolves a key
 * in stages: a constant name, then fixed prefixes, then the close-event slice test, then the first
 * bracketed token checked through calNodeType, with OTHERS as the fallback. The static log/get
 * helpers pass an item name, an operation description and a condition key between callers as
 * attributes on the current CommandContext, and each returns "" without effect when no context is
 * bound. getItemName and getOpDesc remove what they read, so each recorded value is handed out
 * once; the condition key stays until removeConditionKey is called.
 */
package kd.bos.workflow.engine.impl.util.condition;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * Each constant gives its key string, its domain, its label (text, resource key, project), whether
 * its runtime is logged, and whether it is selected.
 */
public enum ConditionType {
    /**
     * type:流程类型(address)（启动条件）
     */
    ADDRESS("address", Domain.PROCESS, new MultiLangEnumBridge("流程启动条件", "ConditionType_1", "bos-wf-engine"), false, true),
    /**
     * type:方案类型(addressScheme)（方案适用条件）
     */
    SCHEMA("addressScheme", Domain.SCHEMA, new MultiLangEnumBridge("方案适用条件", "ConditionType_2", "bos-wf-engine"), false, true),

    /**
     * type:方式type(addressProcess)（启动条件-按事件启动）
     */
    ENV_ADDRESS_PROCESS("addressProcess", Domain.PROCESS, new MultiLangEnumBridge("流程启动条件（按事件启动）", "ConditionType_1_1", "bos-wf-engine"), false, true),

    /**
     * type：类型 bizFlow-close-rule(单据关闭条件（任务关闭条件）)
     */
    BIZ_FLOW_CLOSE_RULE("bizFlow-close-rule", Domain.NODE, new MultiLangEnumBridge("单据关闭条件（任务关闭条件）", "ConditionType_3", "bos-wf-engine"), false, true),

    /**
     * type：类型 bizFlow-billCloseCondition-(单据关闭条件（任务关闭条件）)
     */
    BIZ_BILL_CLOSE("bizFlow-billCloseCondition-", Domain.NODE, new MultiLangEnumBridge("单据关闭条件（任务关闭条件）", "ConditionType_4", "bos-wf-engine"), false, true),

    /**
     * type：类型 {节点id}-billCloseConfig-closeEvent-condition(单据关闭条件（流程内事件跳出条件）)
     */
    BiZ_SKIP("-billCloseConfig-closeEvent-condition", Domain.NODE, new MultiLangEnumBridge("单据关闭条件（流程内事件跳出条件）", "ConditionType_5", "bos-wf-engine"), false, true),

    /**
     * type：类型 skip(跳过条件)
     */
    SKIP("skip", Domain.NODE, new MultiLangEnumBridge("跳过条件", "ConditionType_6", "bos-wf-engine"), false, true),

    /**
     * type：类型 autoAudit(自动审批条件)
     */
    AUTO_AUDIT("autoAudit", Domain.NODE, new MultiLangEnumBridge("自动审批条件", "ConditionType_7", "bos-wf-engine"), false, true),

    /**
     * type：类型 batchOpRule(批量同意|驳回条件)
     */
    BATCH_OP_RULE("batchOpRule", Domain.NODE, new MultiLangEnumBridge("批量同意|驳回条件", "ConditionType_8", "bos-wf-engine"), false, true),

    /**
     * type：类型 participant(参与人条件)
     */
    PARTICIPANT("participant", Domain.NODE, new MultiLangEnumBridge("参与人条件", "ConditionType_9", "bos-wf-engine"), true, true),
    /**
     * 参与人条件-自动传阅
     */
    PARTICIPANT_CONDITION_AUTO_CIRCULATE("participantAutoCirculate", Domain.NODE, new MultiLangEnumBridge("参与人条件（自动传阅）", "ConditionType_9_1", "bos-wf-engine"), true, true),
    /**
     * 参与人条件-自动协办
     */
    PARTICIPANT_CONDITION_AUTO_COORDINATOR("participantAutoCoordinator", Domain.NODE, new MultiLangEnumBridge("参与人条件（自动协办）", "ConditionType_9_2", "bos-wf-engine"), true, true),

    /**
     * type：类型 auditPoint(审批要点条件)
     */
    AUDIT_POINT("auditPoint", Domain.NODE, new MultiLangEnumBridge("审批要点条件", "ConditionType_10", "bos-wf-engine"), false, true),

    /**
     * type：  billSubjectPc(单据流程属性-任务主题)
     */
    BILL_SUBJECT_PC("billSubjectPc", Domain.NODE, new MultiLangEnumBridge("单据流程属性-任务主题", "ConditionType_11", "bos-wf-engine"), false, true),

    /**
     * type：  billSubjectMobil(单据流程属性-移动端单据主题)
     */
    BILL_SUBJECT_MOBIL("billSubjectMobil", Domain.NODE, new MultiLangEnumBridge("单据流程属性-移动端单据主题", "ConditionType_12", "bos-wf-engine"), false, true),

    /**
     * type：  timingWait(等待节点跳出条件)
     */
    TIMING_WAIT("timingWait", Domain.NODE, new MultiLangEnumBridge("等待节点跳出条件", "ConditionType_13", "bos-wf-engine"), false, true),

    /**
     * type：  eventWaitSkip(跳出条件)
     */
    EVENT_WAIT_SKIP("eventWaitSkip", Domain.NODE, new MultiLangEnumBridge("跳出条件", "ConditionType_13_1", "bos-wf-engine"), false, true),

    /**
     * type：  eventBillSkip(单据关闭条件（流程内事件跳出条件）)
     */
    EVENT_BILL_SKIP("eventBillSkip", Domain.NODE, new MultiLangEnumBridge("单据关闭条件（流程内事件跳出条件）", "ConditionType_13_2", "bos-wf-engine"), false, true),

    /**
     * type：  EVENT-WAIT-CONDITION(跳出条件)
     */
    EVENT_TIMING_WAIT("EVENT-WAIT-CONDITION", Domain.NODE, new MultiLangEnumBridge("跳出条件", "ConditionType_14", "bos-wf-engine"), false, true),

    /**
     * type：  msg(消息通知发送条件)
     */
    MSG("msg", Domain.MSG, new MultiLangEnumBridge("消息通知发送条件", "ConditionType_15", "bos-wf-engine"), false, true),

    /**
     * type：  SequenceFlow(连接线流转条件)
     */
    SEQUENCE_FLOW("SequenceFlow", Domain.SEQUENCE, new MultiLangEnumBridge("连接线流转条件", "ConditionType_16", "bos-wf-engine"), false, true),
    /**
     * type：  taskAutoRule
     */
    TASK_AUTO_RULE("taskAutoRule", Domain.OTHERS, new MultiLangEnumBridge("TASK_AUTO_RULE", "", ""), false, false),

    /**
     * type：  taskSubject(任务主题条件)
     */
    TASK_SUBJECT_CONDITION("taskSubject", Domain.NODE, new MultiLangEnumBridge("任务主题条件", "ConditionType_17", "bos-wf-engine"), false, true),
    /**
     * type：  closeProcess(业务流关闭条件)
     */
    CLOSE_PROCESS("closeProcess", Domain.NODE, new MultiLangEnumBridge("业务流关闭条件", "ConditionType_18", "bos-wf-engine"), false, true),

    /**
     * type：support-tools-test
     */
    SUPPORT_TOOLS_TEST("support-tools-test", Domain.OTHERS, new MultiLangEnumBridge("SUPPORT_TOOLS_TEST", "", ""), false, false),

    /**
     * DELEGATE_SETTING, TASK_AUTO_RULE, SUPPORT_TOOLS_TEST and OTHERS use Domain.OTHERS, empty
     * resource keys and selected false.
     */
    DELEGATE_SETTING("delegateSetting", Domain.OTHERS, new MultiLangEnumBridge("DELEGATE_SETTING", "", ""), false, false),

    /**
     * OTHERS is the fallback result of calNodeType and both valueOf paths, and its own key
     * "others" also resolves to it.
     */
    OTHERS("others", Domain.OTHERS, new MultiLangEnumBridge("OTHERS", "", ""), false, false);

    /**
     * Linear scan with an exact, case-sensitive match on the key, not the constant name.
     * "autoAudit" gives AUTO_AUDIT, "AUTO_AUDIT" gives OTHERS, and null matches nothing because
     * every key is non-null.
     */
    public static ConditionType calNodeType(String typeStr) {
        ConditionType[] values = values();
        for (ConditionType value : values) {
            if (Objects.equals(value.getType(), typeStr)) {
                return value;
            }
        }
        // Every declared key is distinct, so scan order never changes which kind matches.
        return OTHERS;
    }

    /**
     * 条件项名（日志使用）
     */
    public static final String ITEM_NAME = "ConditionType::itemName";
    /**
     * 条件关键字（日志使用）
     */
    public static final String CONDITION_KEY = "CONDITION_KEY";

    /**
     * 条件操作描述（日志使用）
     */
    public static final String OP_DESC = "ConditionType::opDesc";

    /**
     * 默认连接线表达式
     */
    public static final String DEFAULT_SEQ_VALUE = "${ auditNumber IN \"Consent\" }";
    /**
     * Captures the shortest non-empty run after a '[' up to the next ']', without the brackets.
     * For "n1[skip]x[msg]", the first find() yields "skip".
     */
    public static final Pattern PATTERN = Pattern.compile("(?<=\\[)(.+?)(?=\\])");
    private final String type;
    private final Domain domain;
    private final MultiLangEnumBridge desc;
    /**
     * Only the three participant kinds set this true.
     */
    private final boolean logRuntime;

    /**
     * 条件元数据获取时是否需要在集合中
     */
    private final boolean selected;

    ConditionType(String type, Domain domain, MultiLangEnumBridge desc, boolean logRuntime, boolean selected) {
        this.type = type;
        this.domain = domain;
        this.desc = desc;
        this.logRuntime = logRuntime;
        this.selected = selected;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Resolves the localized label through the bridge on every call; nothing is cached here.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * 是否需要记录执行时长
     *
     * @return true 需要记录
     */
    public boolean logRuntime() {
        return logRuntime;
    }

    public String getType() {
        return type;
    }

    public enum Domain {
        /**
         * 流程域
         */
        PROCESS,
        /**
         * 方案域
         */
        SCHEMA,
        /**
         * 节点域
         */
        NODE,
        /**
         * 连接线域
         */
        SEQUENCE,
        /**
         * 消息通知域
         */
        MSG,
        /**
         * 其他
         */
        OTHERS;
    }

    /**
     * With byDefine false, value is read as a constant name such as "SKIP", and unknown names fall
     * back to OTHERS. With byDefine true, it is read as a stored key. value must be non-null on
     * both paths, since neither the built-in valueOf nor startsWith accepts null.
     */
    public static ConditionType valueOf(String value, boolean byDefine) {
        if (!byDefine) {
            try {
                return valueOf(value);
            } catch (IllegalArgumentException e) {
                return OTHERS;
            }
        }
        // ADDRESS has no prefix test on its own key "address". It is reached only through these
        // two prefixes or through a bracketed "[address]" at the end.
        if (value.startsWith("AuditFlow:") || value.startsWith("BizFlow:")) {
            return ADDRESS;
        }
        // The prefix checks are disjoint, so their order does not matter. "addressScheme" and
        // "addressProcess" differ after "address", and the two "bizFlow-" keys are each tested by
        // their full text.
        if (value.startsWith("addressScheme")) {
            return SCHEMA;
        }

        if (value.startsWith("bizFlow-close-rule")) {
            return BIZ_FLOW_CLOSE_RULE;
        }

        if (value.startsWith("bizFlow-billCloseCondition-")) {
            return BIZ_BILL_CLOSE;
        }
        if (value.startsWith("closeProcess")) {
            return CLOSE_PROCESS;
        }
        if (value.startsWith("SequenceFlow")) {
            return SEQUENCE_FLOW;
        }
        if (value.startsWith("addressProcess")) {
            return ENV_ADDRESS_PROCESS;
        }
        // Matches node-scoped keys shaped like "{id}-billCloseConfig-closeEvent-condition" with an
        // optional "_suffix": the slice runs from the first '-' up to the last '_', or to the end
        // when there is no '_' after that '-'. For "n1-billCloseConfig-closeEvent-condition_2" the slice is
        // "-billCloseConfig-closeEvent-condition", which matches; an id that itself contains '-'
        // shifts the start and the key no longer matches.
        int startIndex = value.indexOf('-');
        int endIndex = value.lastIndexOf('_');
        // lastIndexOf yields -1 when there is no '_', and that case also lands here whenever a '-'
        // exists.
        if (endIndex < startIndex) {
            endIndex = value.length();
        }
        String separator = "";
        // When value has no '-', startIndex is -1 and separator stays "". This skips substring(-1,
        // ...), which would throw. "abc" goes straight to the bracket test.
        if (startIndex >= 0) {
            separator = value.substring(startIndex, endIndex);
        }
        if ("-billCloseConfig-closeEvent-condition".equals(separator)) {
            return BiZ_SKIP;
        }

        // Last resort: only the first bracketed token counts. "node1[autoAudit]" gives AUTO_AUDIT;
        // a value with no brackets, or an unknown token, gives OTHERS.
        Matcher matcher = PATTERN.matcher(value);
        if (!matcher.find()) {
            return OTHERS;
        }
        String group = matcher.group();
        return calNodeType(group);
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * 记录条件表达
     */
    public static String logOpDesc(ConditionalRuleEntity express) {
        // Publishes the condition's localized show text under OP_DESC for getOpDesc and returns
        // the same text.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return "";
        }
        // Any missing piece stores "" rather than skipping the store, so a description left by an
        // earlier condition is overwritten and not read back later.
        if (express == null || express.getShowtext() == null || express.getShowtext().getLocaleValue() == null) {
            commandContext.addAttribute(OP_DESC, "");
            return "";
        }
        commandContext.addAttribute(OP_DESC, express.getShowtext().getLocaleValue());
        return express.getShowtext().getLocaleValue();
    }

    /**
     * 记录条件表达
     *
     * @param opDesc 表达式描述
     */
    public static String logOpDesc(String opDesc) {
        // Unlike the entity overload, an empty description stores nothing, so any earlier OP_DESC
        // value stays in place.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null || StringUtils.isEmpty(opDesc)) {
            return "";
        }
        commandContext.addAttribute(OP_DESC, opDesc);
        return opDesc;
    }


    /**
     * 记录条件项名称 连接线
     */
    public static String logSeqName(SequenceFlow seq) {
        // Sequence flows go through the same node formatting as any FlowElement, so their name
        // ends up under ITEM_NAME.
        return logItemName(seq);
    }

    /**
     * 获取条件项名称 连接线
     */
    public static String getSeqName() {
        return getItemName();
    }

    /**
     * Read-once: a non-empty name is removed after it is returned. An empty stored value is left
     * in place and returns "".
     */
    public static String getItemName() {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return "";
        }

        String itemName = (String) commandContext.getAttribute(ITEM_NAME);
        if (StringUtils.isEmpty(itemName)) {
            return "";
        }
        commandContext.removeAttribute(ITEM_NAME);
        return itemName;
    }

    public static String getOpDesc() {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return "";
        }
        // The attribute is removed even when absent or empty, so a second call without a new log
        // returns "".
        String s = Optional.ofNullable((String) commandContext.getAttribute(OP_DESC)).orElse("");
        commandContext.removeAttribute(OP_DESC);
        return s;
    }

    /**
     * Builds the label stored under ITEM_NAME. With no name it is just the number. Otherwise it is
     * "name(number)", or "name(id)" for a BillTask. For example, name "Approve" and number "N01"
     * give "Approve(N01)". A null node stores nothing and returns "".
     */
    public static String logItemName(FlowElement node) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return "";
        }
        if (node == null) {
            return "";
        }
        String itemName;
        if (StringUtils.isEmpty(node.getName())) {
            itemName = node.getNumber();
        } else {
            String numberOrId;
            // BillTask shows its id in place of its number; every other element type shows its
            // number.
            if (node instanceof BillTask) {
                numberOrId = node.getId();
            } else {
                numberOrId = node.getNumber();
            }
            itemName = node.getName() + "(" + numberOrId + ")";
        }
        commandContext.addAttribute(ITEM_NAME, itemName);
        return itemName;
    }

    /**
     * An empty key is ignored, so an earlier key remains readable.
     */
    public static String logConditionKey(String conditionKey) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null || StringUtils.isEmpty(conditionKey)) {
            return "";
        }
        commandContext.addAttribute(CONDITION_KEY, conditionKey);
        return conditionKey;
    }

    /**
     * Does not remove the key, so repeated calls return the same value until removeConditionKey
     * runs.
     */
    public static String getConditionKey() {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return "";
        }
        return Optional.ofNullable((String) commandContext.getAttribute(CONDITION_KEY)).orElse("");
    }

    /**
     * Clears the key set by logConditionKey. Without this call the key outlives the condition that
     * set it on the same context.
     */
    public static void removeConditionKey() {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return;
        }
        commandContext.removeAttribute(CONDITION_KEY);
    }
}
