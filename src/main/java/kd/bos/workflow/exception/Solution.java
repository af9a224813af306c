/*
 * Lists the fixed remedy texts attached to workflow errors. Each constant wraps a multilingual
 * bridge built from a default text, a resource key and a project name. getDesc asks the bridge for
 * the text in the current language. The constants hold no other state.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * The suggested remedies shown with workflow exceptions (dead-letter jobs, the log viewer). Each
 * holds a multilingual description; {@link #DEFAULT} is a format taking the remedy and then the
 * context message of the exception.
 */
public enum Solution {

    /**
     * The positional specifiers let a caller pass the remedy as argument one and the message as
     * argument two, e.g. String.format(text, remedy, msg); getDesc itself passes no arguments, so
     * the caller must do the formatting.
     */
    DEFAULT(new MultiLangEnumBridge("%1$s 上下文信息：%2$s", "Solution_0", "bos-wf-engine")),
    CONFIG_CENTER(new MultiLangEnumBridge("请检查配置中心的工作流相关配置是否正确。", "Solution_1", "bos-wf-engine")),
    JOB_UNKNOWN(new MultiLangEnumBridge("作业执行出现未知异常，请联系管理员根据日志排查。", "Solution_2", "bos-wf-engine")),
    MODIFY_PROCESS(new MultiLangEnumBridge("请根据异常信息检查并修改流程配置后重新发布流程。", "Solution_3", "bos-wf-engine")),
    BIZ(new MultiLangEnumBridge("业务处理出错，请根据异常信息检查业务数据或业务插件。", "Solution_4", "bos-wf-engine")),
    YUN_ZHI_JIA_MSG(new MultiLangEnumBridge("请检查云之家集成配置及网络连接是否正常。", "Solution_5", "bos-wf-engine")),
    VOTE_PARTICIPANT(new MultiLangEnumBridge("请检查投票节点的参与人配置。", "Solution_6", "bos-wf-engine")),
    OUT_SET(new MultiLangEnumBridge("请检查节点的出口设置（条件、决策项）是否正确。", "Solution_7", "bos-wf-engine")),
    NULL_PARTICIPANT(new MultiLangEnumBridge("节点找不到参与人，请检查参与人配置或参与人数据。", "Solution_8", "bos-wf-engine")),
    CYCLE_NUMBERS_EXCEED(new MultiLangEnumBridge("流程循环次数超出限制，请检查流程是否存在死循环。", "Solution_9", "bos-wf-engine")),
    NOT_FIND_SUB_PROCESS(new MultiLangEnumBridge("找不到子流程，请检查子流程是否已发布并启用。", "Solution_10", "bos-wf-engine")),
    CIRCULATE_PARSER(new MultiLangEnumBridge("请检查传阅配置及传阅人是否正确。", "Solution_11", "bos-wf-engine")),
    RPA(new MultiLangEnumBridge("请检查RPA服务配置及机器人流程是否可用。", "Solution_12", "bos-wf-engine")),
    SUB_PROCESS(new MultiLangEnumBridge("请检查子流程节点的配置（流程、单据、变量映射）。", "Solution_13", "bos-wf-engine")),
    CONDITION_PARSE(new MultiLangEnumBridge("条件解析失败，请检查条件表达式及引用的字段。", "Solution_14", "bos-wf-engine")),
    BILL_CALC(new MultiLangEnumBridge("单据计算失败，请检查节点中引用单据字段的配置。", "Solution_15", "bos-wf-engine")),
    TARGET_BILL_FILTER(new MultiLangEnumBridge("请检查目标单据的过滤条件配置。", "Solution_16", "bos-wf-engine")),
    CONFIGURATION(new MultiLangEnumBridge("请检查流程或系统的相关配置是否正确。", "Solution_17", "bos-wf-engine"));

    /**
     * The resource keys run Solution_0 to Solution_17 in declaration order, one per constant, all
     * under the bos-wf-engine project; a new constant needs its own unique key.
     */
    private final MultiLangEnumBridge bridge;

    Solution(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /** The description in the current language. */
    public String getDesc() {
        // The constant keeps no text of its own; each call goes to the bridge, so the result
        // follows the language in effect at the time of the call.
        return bridge.loadKDString();
    }
}
