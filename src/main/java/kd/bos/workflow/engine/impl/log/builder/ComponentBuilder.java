/*
 * Turns address-procedure data into the localized text pieces that the collectors log and
 * concatenate. Only getHead must be implemented; every other method is a default that fills
 * AddressProcedureMultiLang templates with fields of candidate processes or scheme path items. The
 * list helpers split candidates by start condition, and the content and tips methods describe one
 * candidate or scheme. enteredMsg, together with getSchemaName, describes the process that was
 * entered.
 */
package kd.bos.workflow.engine.impl.log.builder;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.SchemePathItem;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

/**
 * 信息构建器,用于构建具体信息
 *
 * description: 构建寻址过程的tooltips
 */
public interface ComponentBuilder {

    /**
     * Callers keep appending the rest of the message to the returned builder.
     */
    StringBuilder getHead(AddressProcedure addressProcedure, OnlyMsgStatus only);

    /**
     * The one-argument form asks for the FALSE variant of the head.
     */
    default StringBuilder getHead(AddressProcedure addressProcedure) {
        return this.getHead(addressProcedure, OnlyMsgStatus.FALSE);
    }

    /**
     * An empty list gives a single template: LANG_48 for business flows and LANG_1 otherwise.
     * OnlyCollector tests for LANG_1 to add its no-result note.
     */
    default String getNoConditionMsg(List<AlternativeProcess> noConditionProcessList, boolean bizFlow) {
        StringBuilder sb = new StringBuilder();

        if (noConditionProcessList.isEmpty()) {

            if (bizFlow) {
                return AddressProcedureMultiLang.LANG_48.getDesc();
            }

            return AddressProcedureMultiLang.LANG_1.getDesc();
        }

        // Example: three processes give LANG_2 formatted with 3, the 、-joined entries and a
        // newline, then LANG_3 formatted with 3. With exactly one process, LANG_3 is left out.
        sb.append(String.format(AddressProcedureMultiLang.LANG_2.getDesc(), noConditionProcessList.size()));
        sb.append(getProcessMsgListStr(noConditionProcessList)).append("\n");

        if (noConditionProcessList.size() == 1) {
            return sb.toString();
        }

        return sb.append(String.format(AddressProcedureMultiLang.LANG_3.getDesc(), noConditionProcessList.size())).toString();
    }

    /**
     * A null list gives an empty list. Otherwise only candidates whose start condition is
     * non-empty are kept, in input order.
     */
    default List<AlternativeProcess> getHasConditionList(List<AlternativeProcess> list) {

        if (list == null) {
            return new ArrayList<>(0);
        }

        return list.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getStartCondition()))
                .collect(Collectors.toList());
    }

    /**
     * This is the counterpart of getHasConditionList and keeps the candidates whose start
     * condition is empty.
     */
    default List<AlternativeProcess> getNoConditionList(List<AlternativeProcess> list) {

        if (list == null) {
            return new ArrayList<>(0);
        }

        return list.stream()
                .filter(item -> StringUtils.isEmpty(item.getStartCondition()))
                .collect(Collectors.toList());
    }


    /**
     * Only AuditFlow maps to LANG_4; BizFlow, null and any other type map to LANG_5.
     */
    default String getModelTypeMsg(ModelType modelType) {
        if (ModelType.AuditFlow == modelType) {
            return AddressProcedureMultiLang.LANG_4.getDesc();
        }
        return AddressProcedureMultiLang.LANG_5.getDesc();
    }

    /**
     * @param b 状态
     * @return String 提示信息
     */
    default String getStartConditionMsg(Boolean b) {
        // A null status is shown as false.
        if (b == null) {
            b = Boolean.FALSE;
        }

        return String.format(AddressProcedureMultiLang.LANG_6.getDesc(), b);
    }

    /**
     * @param b 状态
     * @return String 提示信息
     */
    default String getSchemaConditionMsg(Boolean b) {
        if (b == null) {
            b = Boolean.FALSE;
        }

        return String.format(AddressProcedureMultiLang.LANG_7.getDesc(), b);
    }

    /**
     * @param list 候选流程
     * @return 提示信息列表
     */
    default List<String> getContentList(List<AlternativeProcess> list) {
        // Each entry is LANG_8 filled with the type label, name, condition and parsed condition,
        // followed directly by the start-condition status text.
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }

        return list.stream()
                .map(item -> {
                    String type = getModelTypeMsg(item.getProcessType());
                    String format = String.format(
                            AddressProcedureMultiLang.LANG_8.getDesc(),
                            type,
                            item.getProcessName(),
                            item.getStartCondition(),
                            item.getFormatParsedCondition()
                    );
                    String result = getStartConditionMsg(item.getStartConditionStatus());
                    return format + result;
                })
                .collect(Collectors.toList());
    }

    default String getContentTips(AlternativeProcess item) {
        String type = getModelTypeMsg(item.getProcessType());

        // This uses the condition show text, not the raw start condition that getContentList uses.
        return String.format(AddressProcedureMultiLang.LANG_9.getDesc(),
                type,
                item.getProcessName(),
                item.getConditionShowText()
        );
    }

    default String getContentParserResult(AlternativeProcess item) {
        // Formatting with %s turns a null parsed condition into the text "null" instead of
        // throwing.
        return String.format("%s", item.getFormatParsedCondition());
    }

    default String getProcessMsgListStr(List<AlternativeProcess> list) {
        List<String> processMsgList = this.getProcessMsgList(list);
        // Example: two audit flows named P1 and P2 give "【x】【P1】、【x】【P2】", where x is the LANG_4
        // text. An empty list gives "".
        return Joiner.on("、").join(processMsgList);
    }

    default List<String> getProcessMsgList(List<AlternativeProcess> list) {
        // The list must be non-null, because unlike the condition filters this method has no null
        // guard.
        return list.stream()
                .map(item -> {
                    String modelTypeMsg = getModelTypeMsg(item.getProcessType());
                    return String.format("【%1$s】【%2$s】", modelTypeMsg, item.getProcessName());
                })
                .collect(Collectors.toList());
    }

    /**
     * 展现寻址结果
     * @param alternativeProcess 命中的流程
     * @param justAddress 是否仅寻址
     * @return String
     */
    default String enteredMsg(AlternativeProcess alternativeProcess, boolean justAddress) {
        // The process must be non-null, since its type is read before getSchemaName's null check.
        // justAddress chooses LANG_40 over LANG_10; both are filled with the type, name and scheme
        // name.
        String type = getModelTypeMsg(alternativeProcess.getProcessType());

        if (justAddress) {
            return String.format(AddressProcedureMultiLang.LANG_40.getDesc(),
                    type,
                    alternativeProcess.getProcessName(),
                    getSchemaName(alternativeProcess)
            );
        }

        return String.format(AddressProcedureMultiLang.LANG_10.getDesc(),
                type,
                alternativeProcess.getProcessName(),
                getSchemaName(alternativeProcess)
        );
    }

    default String getSchemaName(AlternativeProcess alternativeProcess) {
        if (alternativeProcess == null) {
            return "";
        }

        // A missing target scheme, or a scheme without a name, falls back to LANG_11.
        SchemePathItem targetItem = alternativeProcess.getTargetScheme();
        if (targetItem == null) {
            return AddressProcedureMultiLang.LANG_11.getDesc();
        }

        ILocaleString name = targetItem.getName();
        if (name == null) {
            return AddressProcedureMultiLang.LANG_11.getDesc();
        }

        return name.getLocaleValue();
    }


    /**
     * 获取方案信息
     * @param schemePathItemList 完整的方案路径
     * @param targetItem 命中的方案
     * @return 过滤默认全局方案后的方案信息
     */
    default String getSchemeMsg(List<SchemePathItem> schemePathItemList, SchemePathItem targetItem) {

        // An empty result tells callers there is no scheme section to show.
        if (schemePathItemList == null || targetItem == null) {
            return "";
        }

        // A null default flag on the target counts as non-default, as in the filter below.
        if (Boolean.TRUE.equals(targetItem.getDefaultScheme()) && schemePathItemList.size() == 1) {
            // A path made up of only the default target scheme gives no scheme section.
            return "";
        }

        // Default schemes are dropped from the lines. Example: a path of a default scheme and S1,
        // with target S1, gives one LANG_12 line for S1 followed by its condition status. Two or
        // more schemes that are all default join to "".
        List<String> collect = schemePathItemList.stream()
                .filter(item -> item.getDefaultScheme() == null || !item.getDefaultScheme())
                .map(item -> {
                    String format = String.format(AddressProcedureMultiLang.LANG_12.getDesc(),
                            item.getName().getLocaleValue(),
                            item.getSchemeCondition(),
                            item.getParsedCondition()
                    );
                    return format + getSchemaConditionMsg(item.getConditionStatus());
                })
                .collect(Collectors.toList());


        return Joiner.on("\n").join(collect);
    }

    default String getSchemeTips(SchemePathItem item) {
        // LANG_13 is filled with the scheme name and show text. MsgCollector.logSchemeList pairs
        // it with getSchemeParserResult and getSchemaConditionMsg.
        return String.format(AddressProcedureMultiLang.LANG_13.getDesc(),
                item.getName().getLocaleValue(),
                item.getShowText()
        );
    }

    default String getSchemeParserResult(SchemePathItem item) {
        // As with candidates, a null formatted condition becomes "null".
        return String.format("%s", item.getFormatParsedCondition());
    }

}
