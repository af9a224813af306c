/*
 * Holds the fixed log messages that record each step of working out the participants of a workflow
 * node: start of parsing, specified participants, condition checks, role-entry matching, relation
 * lookups for superiors and organization heads, plugins, return after rejection, interface add or
 * remove, extended models, and position lookups. Each constant wraps one MultiLangEnumBridge built
 * from a default Chinese text, a resource key and the "bos-wf-engine" project name. getDesc turns
 * that bridge into a localized string on every call, and getMultiLangEnumBridge hands out the
 * bridge itself. The enum keeps no state beyond these per-constant bridges, so its methods can be
 * called in any order.
 */
package kd.bos.workflow.engine.impl.log;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * [功能]流程图节点参与人解析日志类
 *
 */
public enum ParticipantParseProcess {

    
    /**
     * A header line with no placeholder, so getDesc returns it as a complete sentence. Most
     * constants that follow contain java.util.Formatter placeholders and are returned unformatted,
     * with the %s marks still in place.
     */
    STARTPARSE(new MultiLangEnumBridge("参与人解析过程如下：", "ParticipantParseProcess_1", "bos-wf-engine")),
    /**
     * A plain %s takes arguments in order, so this template takes exactly one value: the specified
     * participants.
     */
    DYNPARTICIPANT(new MultiLangEnumBridge("该节点被指定的参与人为【%s】；", "ParticipantParseProcess_2", "bos-wf-engine")),
    PARTICIPANTUNENABLE(new MultiLangEnumBridge("其中参与人【%s】为无效人员；", "ParticipantParseProcess_3", "bos-wf-engine")),
    GETNODEPARTICIPANT(new MultiLangEnumBridge("从节点上解析配置的参与人，查找过程如下：", "ParticipantParseProcess_4", "bos-wf-engine")),
    GETNODEPARTICIPANTISNULL(new MultiLangEnumBridge("节点上没有配置参与人，无法获取参与人。", "ParticipantParseProcess_5", "bos-wf-engine")),
    GETNODEPARTICIPANTFILTER(new MultiLangEnumBridge("因为存在指定参与人，但是全部是无效人员，所以获取该节点配置的人员。", "ParticipantParseProcess_6", "bos-wf-engine")),
    GETNODEPARTICIPANTEND(new MultiLangEnumBridge("获取到的人员为【%s】。", "ParticipantParseProcess_7", "bos-wf-engine")),
    /**
     * Positional placeholders bind by index, not by order of appearance. For example, with node
     * name "A" and participants "B" passed as the first and second arguments, %1$s becomes A and
     * %2$s becomes B. Swapping those two arguments would swap the node and the participants in the
     * log text.
     */
    DYNPARTICIPANTRESULT(new MultiLangEnumBridge("最终计算结果：【%1$s】节点的参与人为%2$s。", "ParticipantParseProcess_8", "bos-wf-engine")),
    DUNGETPARTICIPANTUNENABLE(new MultiLangEnumBridge("最终动态获取的参与人为【%s】。", "ParticipantParseProcess_9", "bos-wf-engine")),
    PARTICIPANTCONDITION(new MultiLangEnumBridge("节点配置了任务分配给满足条件的人，所以先计算条件设置，计算过程如下：", "ParticipantParseProcess_10", "bos-wf-engine")),
    /**
     * Begins with a full-width semicolon, so this text and the false variant below read as a
     * continuation of text written just before them rather than as a new sentence.
     */
    PARTICIPANTCONDIYIONISTRUE(new MultiLangEnumBridge("；计算结果为true，参与人【%s】的解析过程如下：", "ParticipantParseProcess_11", "bos-wf-engine")),
    PARTICIPANTCONDIYIONISFALSE(new MultiLangEnumBridge("；计算结果为false，不计算参与人【%s】。", "ParticipantParseProcess_12", "bos-wf-engine")),
    /**
     * Covers the "otherwise" branch. The text logs it when no conditional participant was
     * satisfied, and %s names the participant computed instead.
     */
    PARTICIPANTCONDIYIONALLFALSE(new MultiLangEnumBridge("无满足条件的参与人，所以“否则”条件有效，参与人【%s】的计算过程如下：", "ParticipantParseProcess_13", "bos-wf-engine")),
    /**
     * Its key ends in "_14_1", while PARTICIPANTCONDIYIONISDEFAULT further down uses "_14". The
     * suffix gives a separate resource entry, so renaming either key changes which text is looked
     * up.
     */
    PARTICIPANTCONDIYIONISNULL(new MultiLangEnumBridge("参与人【%s】为无条件满足，计算结果为TRUE，解析过程如下：", "ParticipantParseProcess_14_1", "bos-wf-engine")),
    /**
     * A bare "Condition:" label with no placeholder, whose key "_84" follows no numeric order. The
     * constant name and the key are independent of each other.
     */
    PARTICIPANTCONDIYIONISTRUE_1(new MultiLangEnumBridge("条件：", "ParticipantParseProcess_84", "bos-wf-engine")),
    CONDITIONCIRCULATOREND(new MultiLangEnumBridge("条件计算结束；", "ParticipantParseProcess_15", "bos-wf-engine")),
    /**
     * Role-matching messages start here. Two positional slots hold the participant and the bill's
     * organization. The DIMEMSIONSCALCULATOR suffix numbers do not follow declaration order, and
     * ordinal() and values() follow declaration order only.
     */
    DIMEMSIONSCALCULATOR_1(new MultiLangEnumBridge("参与人【%1$s】为工作流角色；单据的组织为【%2$s】；", "ParticipantParseProcess_16", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_2(new MultiLangEnumBridge("角色参照组织为【%s】, 根据该组织去匹配角色分录中的人员。", "ParticipantParseProcess_17_1", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_3(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织相同，且角色不存在维度，该分录人员匹配成功。", "ParticipantParseProcess_17_2", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_4(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织相同，且角色存在维度，继续做分录人员和节点参照维度【%2$s】的匹配：", "ParticipantParseProcess_18", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_5(new MultiLangEnumBridge("角色分录【%1$s】没有设置维度，默认按照组织相同规则取分录人员。", "ParticipantParseProcess_19", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_6(new MultiLangEnumBridge("角色分录【%1$s】设置了维度【%2$s】，满足匹配规则，该分录人员匹配成功。", "ParticipantParseProcess_20", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_7(new MultiLangEnumBridge("角色分录【%1$s】设置了维度【%2$s】，与参照维度不相等，该分录人员匹配失败。", "ParticipantParseProcess_21", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_8(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织【%2$s】不相同，该分录人员匹配失败。", "ParticipantParseProcess_22_1", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_9(new MultiLangEnumBridge("匹配到的分录人员为【%1$s】。", "ParticipantParseProcess_23", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_10(new MultiLangEnumBridge("在参照组织为【%1$s】下，没有匹配到角色中的分录人员。", "ParticipantParseProcess_24", "bos-wf-engine")),
    /**
     * Logs a step up the organization tree. %1$s is the reference organization that found no role
     * entry, and %2$s is its parent, where the search continues.
     */
    DIMEMSIONSCALCULATOR_11(new MultiLangEnumBridge("在参照组织为【%1$s】下，没有匹配到角色中的分录人员，该参照组织存在上级组织【%2$s】，继续向上查找。", "ParticipantParseProcess_25", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_12(new MultiLangEnumBridge("匹配结果为【%s】。", "ParticipantParseProcess_26", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_13(new MultiLangEnumBridge("根据匹配结果获取具体的人员：", "ParticipantParseProcess_27", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_14(new MultiLangEnumBridge("通过角色计算，最终获取的参与人为【%s】；", "ParticipantParseProcess_28", "bos-wf-engine")),
    
    /**
     * Has the same Chinese text as DIMEMSIONSCALCULATOR_26 but a different key, "_29" versus
     * "_29_1". Each one resolves through its own resource entry, so their translations can
     * diverge.
     */
    DIMEMSIONSCALCULATOR_16(new MultiLangEnumBridge("通过角色分录【%1$s】，获取到的人员为【%2$s】。", "ParticipantParseProcess_29", "bos-wf-engine")),

    /**
     * Declared after _16, so DIMEMSIONSCALCULATOR_15 has a larger ordinal than
     * DIMEMSIONSCALCULATOR_16. Any code relying on ordinal() or on values() order sees declaration
     * order, not suffix order.
     */
    DIMEMSIONSCALCULATOR_15(new MultiLangEnumBridge("角色分录【%1$s】被禁用，则获取该分录人员配置的审批人缺失时处理人类型。", "ParticipantParseProcess_30", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_17(new MultiLangEnumBridge("获取到该角色分录配置的审批人缺失时处理人类型为指定人员。", "ParticipantParseProcess_31", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_19(new MultiLangEnumBridge("获取到该角色分录配置的审批人缺失时处理人类型为直接上级。", "ParticipantParseProcess_32", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_20(new MultiLangEnumBridge("该分录的直接上级为【%s】。", "ParticipantParseProcess_33", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_21(new MultiLangEnumBridge("该分录指定的处理人为【%s】。", "ParticipantParseProcess_34", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_18(new MultiLangEnumBridge("通过该分录配置的审批人缺失时处理人类型，计算出的参与人为【%s】。", "ParticipantParseProcess_35_1", "bos-wf-engine")),
    
    /**
     * Position-based counterpart of DIMEMSIONSCALCULATOR_2. It ends without a full stop, unlike
     * most messages, so whatever follows it in a log runs on directly.
     */
    DIMEMSIONSCALCULATOR_22(new MultiLangEnumBridge("角色参照组织为【%s】, 根据该组织去匹配角色分录中的岗位", "ParticipantParseProcess_35_2", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_23(new MultiLangEnumBridge("匹配到的分录岗位为【%1$s】。", "ParticipantParseProcess_35_3", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_24(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织【%2$s】不相同，该分录匹配失败。", "ParticipantParseProcess_22_2", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_25(new MultiLangEnumBridge("角色分录【%1$s】的组织和参照组织相同，且角色不存在参照维度，该分录匹配成功。", "ParticipantParseProcess_17_3", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_26(new MultiLangEnumBridge("通过角色分录【%1$s】，获取到的人员为【%2$s】。", "ParticipantParseProcess_29_1", "bos-wf-engine")),
    DIMEMSIONSCALCULATOR_27(new MultiLangEnumBridge("角色分录【%1$s】和节点参照维度【%2$s】的匹配：", "ParticipantParseProcess_106", "bos-wf-engine")),
    /**
     * Model-based result message with one slot for the resolved persons.
     */
    PERSONRE(new MultiLangEnumBridge("依据模型配置，最终获取到的人员【%s】。","ParticipantParseProcess_36","bos-wf-engine")),
    /**
     * Relation-type messages start here. _24 and _25 each end in a separator or full stop, so they
     * read as fragments that extend this line with the reference organization and reference
     * person.
     */
    PARTICIPANTRELEATION_1(new MultiLangEnumBridge("参与人【%s】为人员关系类型；", "ParticipantParseProcess_37_1", "bos-wf-engine")),
    PARTICIPANTRELEATION_24(new MultiLangEnumBridge("节点配置的参照组织【%s】、","ParticipantParseProcess_37_2","bos-wf-engine")),
    PARTICIPANTRELEATION_25(new MultiLangEnumBridge("参照人【%s】。", "ParticipantParseProcess_37_3","bos-wf-engine")),    
    PARTICIPANTRELEATION_2(new MultiLangEnumBridge("参与人【%1$s】为组织关系类型，实际计算的参照组织：【%2$s】。", "ParticipantParseProcess_38", "bos-wf-engine")),
    PARTICIPANTRELEATION_3(new MultiLangEnumBridge("参与人【%1$s】的计算结果为【%2$s】。", "ParticipantParseProcess_39", "bos-wf-engine")),
    PARTICIPANTRELEATION_4(new MultiLangEnumBridge("参照人为【%1$s】下，获取到的人员为【%2$s】。", "ParticipantParseProcess_40", "bos-wf-engine")),
    PARTICIPANTRELEATION_5(new MultiLangEnumBridge("计算直接上级，实际参与计算的参照组织为【%1$s】、参照人为【%2$s】，根据参照人的组织信息计算：", "ParticipantParseProcess_41", "bos-wf-engine")),
    PARTICIPANTRELEATION_6(new MultiLangEnumBridge("获取到的直接上级为【%s】。", "ParticipantParseProcess_42", "bos-wf-engine")),
    PARTICIPANTRELEATION_7(new MultiLangEnumBridge("参照人:%1$s】的存在组织信息为空，该组织不参与计算。", "ParticipantParseProcess_43", "bos-wf-engine")),
    /**
     * A two-slot template describing the main-department branch taken when the corresponding
     * system parameter is on. %1$s is the reference person and %2$s is the main department.
     */
    PARTICIPANTRELEATION_8(new MultiLangEnumBridge("系统参数中【优先获取主职组织的直接上级】开关开启，并且参照人【%1$s】的主职部门【%2$s】不为空，优先获取主职部门的直接上级。", "ParticipantParseProcess_44", "bos-wf-engine")),
    PARTICIPANTRELEATION_9(new MultiLangEnumBridge("参照组织【%2$s】和参照人的兼职部门【%3$s】相同，获取参照人兼职部门的直接上级。","ParticipantParseProcess_45", "bos-wf-engine")),
    PARTICIPANTRELEATION_10(new MultiLangEnumBridge("参照人兼职部门存在直接上级，获取直接上级；","ParticipantParseProcess_46", "bos-wf-engine")),
    PARTICIPANTRELEATION_11(new MultiLangEnumBridge("参照人兼职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】开关开启，获取参照人兼职部门的组织负责人为【%s】。", "ParticipantParseProcess_47", "bos-wf-engine")),
    PARTICIPANTRELEATION_12(new MultiLangEnumBridge("参照人主职部门不为空，默认获取参照人主职部门的直接上级。", "ParticipantParseProcess_48", "bos-wf-engine")),
    PARTICIPANTRELEATION_13(new MultiLangEnumBridge("参照人主职部门存在直接上级，获取直接上级。", "ParticipantParseProcess_49", "bos-wf-engine")),
    PARTICIPANTRELEATION_14(new MultiLangEnumBridge("参照人主职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】开关开启，获取参照人组织负责人。", "ParticipantParseProcess_50", "bos-wf-engine")),
    PARTICIPANTRELEATION_15(new MultiLangEnumBridge("参照人【%1$s】，获取到的直接上级为【%2$s】。", "ParticipantParseProcess_51", "bos-wf-engine")),
    /**
     * Describes indirect superiors as two hops: first the reference person's direct superior, then
     * that superior's own direct superior. _17, _22, _23 and _19 log the intermediate results of
     * the hops.
     */
    PARTICIPANTRELEATION_16(new MultiLangEnumBridge("关系为间接上级，则先找参照人的直接上级，获取到参照人的直接上级后再找直接上级的直接上级：", "ParticipantParseProcess_52", "bos-wf-engine")),
    PARTICIPANTRELEATION_17(new MultiLangEnumBridge("获取到参照人的直接上级为【%1$s】，过滤掉无效人员，剩下的人员为【%2$s】。", "ParticipantParseProcess_53", "bos-wf-engine")),
    PARTICIPANTRELEATION_18(new MultiLangEnumBridge("参照人【%1$s】，获取到的间接上级为【%2$s】。", "ParticipantParseProcess_54", "bos-wf-engine")),
    PARTICIPANTRELEATION_19(new MultiLangEnumBridge("计算参照人直接上级的直接上级，最终获取到的直接上级为【%s】。", "ParticipantParseProcess_55", "bos-wf-engine")),
    PARTICIPANTRELEATION_20(new MultiLangEnumBridge("参照人主职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】开关关闭。", "ParticipantParseProcess_56", "bos-wf-engine")),
    PARTICIPANTRELEATION_21(new MultiLangEnumBridge("获取到的组织负责人为【%s】。", "ParticipantParseProcess_57", "bos-wf-engine")),
    PARTICIPANTRELEATION_22(new MultiLangEnumBridge("通过参照人的直接上级【%1$s】获取间接上级的过程如下：", "ParticipantParseProcess_58", "bos-wf-engine")),
    PARTICIPANTRELEATION_23(new MultiLangEnumBridge("通过参照人的直接上级【%1$s】最终获取到的间接上级为【%2$s】。", "ParticipantParseProcess_59", "bos-wf-engine")),
    /**
     * Key "_14" sits here, far from its neighbours. The resource key, not the position in the
     * enum, decides which translation is used.
     */
    PARTICIPANTCONDIYIONISDEFAULT(new MultiLangEnumBridge("参与人【%s】为默认参与人，当所有条件都不符合时，计算默认参与人。", "ParticipantParseProcess_14", "bos-wf-engine")),
    PARTICIPANTRELEATION_26(new MultiLangEnumBridge("参照人兼职部门不存在直接上级，且系统参数中【没有直接上级时取组织负责人】开关关闭。", "ParticipantParseProcess_56_1", "bos-wf-engine")),
    PARTICIPANRCALCULTOREND(new MultiLangEnumBridge("最终计算结果：【%1$s】节点的参与人【%2$s】。","ParticipantParseProcess_60","bos-wf-engine")),
    PLUGINCALCULATOR_1(new MultiLangEnumBridge("参与人【%s】为插件：", "ParticipantParseProcess_61", "bos-wf-engine")),
    PLUGINCALCULATOR_2(new MultiLangEnumBridge("插件类型【%1$s】, 插件名称【%2$s】；", "ParticipantParseProcess_62", "bos-wf-engine")),
    PLUGINCALCULATOR_3(new MultiLangEnumBridge("调用参数【%s】；", "ParticipantParseProcess_63", "bos-wf-engine")),
    PLUGINCALCULATOR_5(new MultiLangEnumBridge("根据插件的返回值获取参与人【%s】。", "ParticipantParseProcess_64", "bos-wf-engine")),
    PLUGINCALCULATOR_6(new MultiLangEnumBridge("该节点配置了计算参与人时执行插件【%s】", "ParticipantParseProcess_66", "bos-wf-engine")),
    /**
     * Return-after-rejection messages. _2 and _3 distinguish an approval node, which uses the last
     * handler, from a joint-review node, which uses the previous participants, and _4 logs the
     * final handlers.
     */
    REJECTBACKCALCULAYOR_1(new MultiLangEnumBridge("该节点是驳回再次提交后直接回来，并且开启了把任务分配给上一次该节点任务的实际处理人，计算过程如下：", "ParticipantParseProcess_67", "bos-wf-engine")),
    REJECTBACKCALCULAYOR_2(new MultiLangEnumBridge("该节点是审批节点，则找上一次任务的处理人【%s】；", "ParticipantParseProcess_68", "bos-wf-engine")),
    REJECTBACKCALCULAYOR_3(new MultiLangEnumBridge("该节点是会审节点，上一次该节点的参与人【%s】。", "ParticipantParseProcess_69", "bos-wf-engine")),
    REJECTBACKCALCULAYOR_4(new MultiLangEnumBridge("驳回直接回来场景下，该节点的处理人【%s】。", "ParticipantParseProcess_70", "bos-wf-engine")),
    /**
     * Interface-add messages log the node, its existing participants, the candidates, the
     * remainder after removing people already on the node (_5) and the final additions. _7 was
     * declared later and names the duplicates.
     */
    ADDPARTICIPANT_1(new MultiLangEnumBridge("调用接口为【%s】节点添加处理人：", "ParticipantParseProcess_71", "bos-wf-engine")),
    ADDPARTICIPANT_2(new MultiLangEnumBridge("该节点原有参与人【%1$s】；", "ParticipantParseProcess_72", "bos-wf-engine")),
    ADDPARTICIPANT_4(new MultiLangEnumBridge("准备新增处理人【%s】。", "ParticipantParseProcess_73", "bos-wf-engine")),
    ADDPARTICIPANT_5(new MultiLangEnumBridge("过滤掉已经是节点参与人的人员后还剩人员【%s】。", "ParticipantParseProcess_74_1", "bos-wf-engine")),
    ADDPARTICIPANT_6(new MultiLangEnumBridge("接口最终新增人员【%s】。", "ParticipantParseProcess_75", "bos-wf-engine")),
    
    ADDPARTICIPANT_7(new MultiLangEnumBridge("其中【%s】已经是该节点参与人；", "ParticipantParseProcess_74_2", "bos-wf-engine")),
    /**
     * Interface-remove messages mirror the add sequence. They log the node, the original
     * participants, the people to delete, the participants left after filtering and the final
     * removals.
     */
    REMOVEPARTICIPANT_1(new MultiLangEnumBridge("调用接口删除【%s】节点处理人：", "ParticipantParseProcess_76", "bos-wf-engine")),
    REMOVEPARTICIPANT_2(new MultiLangEnumBridge("该节点原有参与人【%1$s】。", "ParticipantParseProcess_77", "bos-wf-engine")),
    REMOVEPARTICIPANT_4(new MultiLangEnumBridge("准备删除的处理人【%s】。", "ParticipantParseProcess_78", "bos-wf-engine")),
    REMOVEPARTICIPANT_5(new MultiLangEnumBridge("过滤掉需要删除的人后，原节点参与人【%s】。", "ParticipantParseProcess_79", "bos-wf-engine")),
    REMOVEPARTICIPANT_6(new MultiLangEnumBridge("接口最终删除人员【%s】。", "ParticipantParseProcess_80", "bos-wf-engine")),
    EXTENDMODLEPARTICIPANT_1(new MultiLangEnumBridge("通过扩展参与人模型解析参与人:","ParticipantParseProcess_81","bos-wf-engine")),
    /**
     * Two positional slots. %1$s is the plugin path that yielded no parser class, and %2$s is the
     * participant model whose participants are then fetched through a microservice call.
     */
    EXTENDMODLEPARTICIPANT_2(new MultiLangEnumBridge("插件路径【%1$s】，根据插件路径获取不到解析类，通过微服务调用获取参与人，参与人模型【%2$s】。","ParticipantParseProcess_82","bos-wf-engine")),
    EXTENDMODLEPARTICIPANT_3(new MultiLangEnumBridge("通过插件获取的参与人【%s】。","ParticipantParseProcess_83_1","bos-wf-engine")),
    EXTENDMODLEPARTICIPANT_4(new MultiLangEnumBridge("解析插件是【%1$s】。","ParticipantParseProcess_83_2","bos-wf-engine")),
    /**
     * Summary line with the node in %1$s and its participants in %2$s, the same slot order as
     * DYNPARTICIPANTRESULT.
     */
    RESULT(new MultiLangEnumBridge("参与人解析结果【%1$s】节点的参与人【%2$s】。","ParticipantParseProcess_85","bos-wf-engine")),
    /**
     * NULL is a legal identifier distinct from the null literal. ParticipantParseProcess.NULL is
     * an ordinary constant whose text is the word "empty".
     */
    NULL(new MultiLangEnumBridge("空","ParticipantParseProcess_86","bos-wf-engine")),
    /**
     * These four constants each log why a computation ended with an empty result, and none of them
     * takes an argument.
     */
    PARTICIPANTMODELISNULL(new MultiLangEnumBridge("参与人模型为空，计算结果为空。","ParticipantParseProcess_87","bos-wf-engine")),
    PARTICIPANTTYPEISNULL(new MultiLangEnumBridge("参与人模型类型为空，计算结果为空。","ParticipantParseProcess_88","bos-wf-engine")),
    PARTICIPANTMODELDATAISNULL(new MultiLangEnumBridge("参与人模型实体数据为空，计算结果为空。","ParticipantParseProcess_89","bos-wf-engine")),
    CLASSISNULL(new MultiLangEnumBridge("解析类为空，并且模型数据不存在，计算结果为空","ParticipantParseProcess_90","bos-wf-engine")),
    RELATIONPARTICIPANTPARSER_1(new MultiLangEnumBridge("在参照组织为【%s】；","ParticipantParseProcess_91","bos-wf-engine")),
    RELATIONPARTICIPANTPARSER_2(new MultiLangEnumBridge("参照关系为组织负责人；","ParticipantParseProcess_92","bos-wf-engine")),
    RELATIONPARTICIPANTPARSER_3(new MultiLangEnumBridge("参照关系为组织直属员工；","ParticipantParseProcess_93","bos-wf-engine")),
    RELATIONPARTICIPANTPARSER_4(new MultiLangEnumBridge("参照关系为组织全部员工；","ParticipantParseProcess_94","bos-wf-engine")),
    RELATIONPARTICIPANTPARSER_5(new MultiLangEnumBridge("获取的人员为【%s】。","ParticipantParseProcess_95","bos-wf-engine")),
    /**
     * The %s slot holds the state of the trace-upward switch. OPEN and CLOSE below are word-only
     * entries that match that slot.
     */
    RELATIONPARTICIPANTPARSER_6(new MultiLangEnumBridge("且系统参数【本级组织负责人为空时向上追溯查询】开关%s；","ParticipantParseProcess_96_1","bos-wf-engine")),
    OPEN(new MultiLangEnumBridge("打开","ParticipantParseProcess_96_2","bos-wf-engine")),
    CLOSE(new MultiLangEnumBridge("关闭","ParticipantParseProcess_96_3","bos-wf-engine")),
    POSITIONCALCULATOR_1(new MultiLangEnumBridge("通过岗位基础资料，最终获取到的岗位人员【%s】","ParticipantParseProcess_97","bos-wf-engine")),
    /**
     * Position-relation messages log the report type, a person with no position (_2), the fallback
     * to the main position (_3), no match (_4), and whether the lookup went through a direct or an
     * indirect superior.
     */
    POSITIONRELATIONPARSER_1(new MultiLangEnumBridge("节点配置的岗位汇报类型为【%s】","ParticipantParseProcess_98","bos-wf-engine")),
    POSITIONRELATIONPARSER_2(new MultiLangEnumBridge("人员【%s】没有岗位；","ParticipantParseProcess_99","bos-wf-engine")),
    POSITIONRELATIONPARSER_3(new MultiLangEnumBridge("人员【%s】没有匹配到参照组织，使用主职岗位；","ParticipantParseProcess_100","bos-wf-engine")),
    POSITIONRELATIONPARSER_4(new MultiLangEnumBridge("没有匹配到岗位；","ParticipantParseProcess_101","bos-wf-engine")),
    POSITIONRELATIONPARSER_5(new MultiLangEnumBridge("根据参照人和参照组织获取到岗位【%s】","ParticipantParseProcess_102","bos-wf-engine")),
    POSITIONRELATIONPARSER_6(new MultiLangEnumBridge("根据间接上级获取岗位；","ParticipantParseProcess_103","bos-wf-engine")),
    POSITIONRELATIONPARSER_7(new MultiLangEnumBridge("根据直接上级获取岗位；","ParticipantParseProcess_104","bos-wf-engine")),
    POSITIONRELATIONPARSER_8(new MultiLangEnumBridge("获取到岗位【%s】。","ParticipantParseProcess_105","bos-wf-engine")),
    /**
     * This semicolon ends the constant list. Java requires it before the field, constructor and
     * methods of the enum body.
     */
    ;
    /**
     * Written only by the constructor. It is private, so no code outside this enum can replace it,
     * and each constant keeps the bridge it was declared with.
     */
    private MultiLangEnumBridge multiLangEnumBridge;
    /**
     * Enum constructors are implicitly private and run once per constant while the enum class
     * initializes. That is before any constant is handed out.
     */
    private ParticipantParseProcess(MultiLangEnumBridge multiLangEnumBridge){
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    /**
     * Builds a fresh result on each call and caches nothing. It passes the bridge's default text,
     * resource key and project name to ResManager to get a LocaleString, then returns whatever
     * WFErrorCode.getAdminLangError produces from it.
     */
    public String getDesc() {
        // Argument order matters: the description comes first, then the resource ID, then the
        // system type, matching the three constructor arguments of every MultiLangEnumBridge
        // above.
        LocaleString localeStr = ResManager.getLocaleString(this.multiLangEnumBridge.getDescription(), this.multiLangEnumBridge.getResourceID(), this.multiLangEnumBridge.getSystemType());
        return WFErrorCode.getAdminLangError(localeStr);
    }
    public void setDesc(MultiLangEnumBridge desc) {
    }

    /**
     * Returns the same bridge instance that was stored at construction, not a copy. Callers
     * therefore get the raw text, key and project name rather than the localized string that
     * getDesc produces.
     */
    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return multiLangEnumBridge;
    }
}
