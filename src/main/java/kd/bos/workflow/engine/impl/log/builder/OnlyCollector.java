/*
 * Builds the address-procedure message with business flows and all other candidates reported in
 * separate sections, logging each step through the inherited LogBridge. buildMsg logs the result
 * summary and a head without the open-state segment. It then runs buildAddressBody for the
 * business flows and, unless the entered process is a business flow, for the rest. When a process
 * was entered, the message ends with the scheme path and the entered process.
 */
package kd.bos.workflow.engine.impl.log.builder;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 按业务流程和审批流分别收集寻址过程消息
 */
public final class OnlyCollector extends MsgCollector{

    public OnlyCollector() {}

    @Override
    public String buildMsg() {

        // 找到所有寻址后的流程数据
        List<AlternativeProcess> alternativeProcesses = this.addressProcedure.getAlternativeProcesses();

        AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
        Boolean justAddress = addressProcedure.getAllowNextParticipant();
        String result = this.addressResult(alternativeProcesses, enteredProcess, justAddress);
        
        // The result summary is placed in its own closed block at the top of the log.
        log.writeToTempBlock(AddressProcedureMultiLang.LANG_43.getDesc() + result);
        
        log.writeToTempBlock(AddressProcedureMultiLang.LANG_44.getDesc());

        // UNWANTED leaves out the open-state segment, which is written later only for the
        // non-business section.
        StringBuilder content = builder.getHead(addressProcedure, OnlyMsgStatus.UNWANTED);
        log.writeLog(content.toString());

        // The newline is added to content after logging, so it never reaches the log.
        content.append("\n");



        // alternativeProcesses is streamed directly here, so it must be non-null.
        List<AlternativeProcess> bizFlowList = alternativeProcesses.stream()
                .filter(item -> ModelType.BizFlow == item.getProcessType())
                .collect(Collectors.toList());
        // subtract removes the business flows and keeps every other type, including null types.
        // The cast relies on commons-collections returning an ArrayList.
        List<AlternativeProcess> workflowList = (ArrayList) CollectionUtils.subtract(alternativeProcesses, bizFlowList);


        // With no entered process, or one without a type, the AuditFlow default makes bizFlow
        // false, so the second section is built.
        boolean bizFlow = Optional.of(addressProcedure)
                .map(AddressProcedure::getEnteredProcess)
                .map(AlternativeProcess::getProcessType)
                .orElse(ModelType.AuditFlow) == ModelType.BizFlow;

        // 先构建 业务流程候选数据
        buildAddressBody(bizFlowList, content, true);

        // When a business flow was entered, the other candidates are not reported at all.
        if (!bizFlow) {
            String open = AddressProcedureMultiLang.LANG_16.getDesc();

            // This is the same open-state text as getHead's TRUE branch but without braces, so it
            // goes into the current block rather than a new one.
            String format = String.format(AddressProcedureMultiLang.LANG_18.getDesc(), open);

            content.append(format);

            // 在当前块写入消息
            this.log.writeToThisBlock(format);


            this.log.writeToThisBlock(AddressProcedureMultiLang.LANG_38.getDesc());

            buildAddressBody(workflowList, content, false);
        }

        // 没有命中任何流程, 直接返回
        if (enteredProcess == null || enteredProcess.isEmpty()) {
            return content.toString();
        }

        String schemeMsg = builder.getSchemeMsg(enteredProcess.getSchemePathItemList(), enteredProcess.getTargetScheme());

        if (StringUtils.isEmpty(schemeMsg)) {

            String s = builder.enteredMsg(enteredProcess, justAddress);
            log.writeToPreBlock(s);
            return content.append(s).toString();

        } else {

            // The log gets a LANG_52 line with the entered process's type and name before the
            // scheme head, but content gets only the scheme head.
            String desc = AddressProcedureMultiLang.LANG_52.getDesc();
            String format = String.format(desc, builder.getModelTypeMsg(enteredProcess.getProcessType()), enteredProcess.getProcessName());
            String schemeHead = AddressProcedureMultiLang.LANG_34.getDesc() + "\n";
            String enteredMsg = builder.enteredMsg(enteredProcess, justAddress);

            log.writeToPreBlock(format + schemeHead);
            logSchemeList(enteredProcess.getSchemePathItemList(), enteredProcess.getTargetScheme());
            log.writeToPreBlock(enteredMsg);

            return content.append(schemeHead).append(schemeMsg).append(enteredMsg).toString();

        }

    }

    // 寻址结果信息
    public String addressResult(List<AlternativeProcess> alternativeProcesses, AlternativeProcess enteredProcess, Boolean justAddress) {
        List<AlternativeProcess> hasConditionProcessList = builder.getHasConditionList(alternativeProcesses);
        List<AlternativeProcess> noConditionProcessList = builder.getNoConditionList(alternativeProcesses);
        // An eligible candidate is a conditional one whose start-condition status is TRUE; a null
        // or false status excludes it.
        List<AlternativeProcess> eligibleProcess = hasConditionProcessList.stream().filter(item -> Boolean.TRUE.equals(item.getStartConditionStatus())).collect(Collectors.toList());

        if (enteredProcess != null && !enteredProcess.isEmpty()) {
            return builder.enteredMsg(enteredProcess, justAddress);
        }

        if (eligibleProcess.isEmpty() && noConditionProcessList.isEmpty()) {
            return AddressProcedureMultiLang.LANG_45.getDesc();
        }


        if (eligibleProcess.size() > 1) {
            return String.format(AddressProcedureMultiLang.LANG_35.getDesc(), eligibleProcess.size());
        }

        if (noConditionProcessList.size() > 1) {
            return String.format(AddressProcedureMultiLang.LANG_35.getDesc(), noConditionProcessList.size());
        }

        return "";
    }

    /**
     * 构建 流程列表消息体
     * @param alternativeProcesses 候选流程
     * @param content 消息内容
     * @param bizFlow 是否是业务流程
     */
    public StringBuilder buildAddressBody(List<AlternativeProcess> alternativeProcesses,
                                          StringBuilder content, boolean bizFlow) {
        List<AlternativeProcess> hasConditionProcessList = builder.getHasConditionList(alternativeProcesses);
        List<AlternativeProcess> noConditionProcessList = builder.getNoConditionList(alternativeProcesses);
        List<AlternativeProcess> eligibleProcess = hasConditionProcessList.stream().filter(item -> Boolean.TRUE.equals(item.getStartConditionStatus())).collect(Collectors.toList());

        if (hasConditionProcessList == null || hasConditionProcessList.isEmpty()) {
            String desc = AddressProcedureMultiLang.LANG_42.getDesc();
            content.append(desc);
            log.writeToThisBlock(desc);
        } else {

            List<String> hasConditionProcessMsgList = hasConditionProcessList.stream()
                    .map(item -> "【" + item.getNumber() + "】")
                    .collect(Collectors.toList());
            String join = Joiner.on("、").join(hasConditionProcessMsgList);
            String s1 = bizFlow
                    ? AddressProcedureMultiLang.LANG_50.getDesc()
                    : AddressProcedureMultiLang.LANG_51.getDesc();

            // The braces make writeLog put the paragraph in a new block. Content gets s1 and the
            // numbers without the braces or LANG_29.
            String hasConditionMsg = "{{" + s1
                    + join + "。\n"
                    + AddressProcedureMultiLang.LANG_29.getDesc() + "}}";

            log.writeLog(hasConditionMsg);
            content.append(s1).append(join).append("\n");

            String contentListStr = logContentList(hasConditionProcessList);
            content.append(contentListStr).append("\n");
        }

        // With several eligible candidates, the ambiguity note ends the section and the
        // unconditional candidates are not described.
        if (eligibleProcess.size() > 1) {
            String format = String.format(AddressProcedureMultiLang.LANG_35.getDesc(), eligibleProcess.size());
            content.append(format);
            log.writeToPreBlock(format);
            return content;
        }

        // With no eligible candidate, the unconditional message follows; with exactly one, nothing
        // more is added.
        if (eligibleProcess.isEmpty()) {

            String s;
            if (bizFlow) {
                s = AddressProcedureMultiLang.LANG_46.getDesc();
            } else {
                s = AddressProcedureMultiLang.LANG_47.getDesc();
            }

            String s2 = builder.getNoConditionMsg(noConditionProcessList, bizFlow);
            content.append(s);
            content.append(s2);

            log.writeToPreBlock(s + s2);
            // getNoConditionMsg returns LANG_1 only for an empty non-business list, so only then
            // is the extra LANG_45 block written.
            if (AddressProcedureMultiLang.LANG_1.getDesc().equals(s2)) {
                log.writeToPreBlock(AddressProcedureMultiLang.LANG_45.getDesc());
            }
        }

        return content;
    }


}
