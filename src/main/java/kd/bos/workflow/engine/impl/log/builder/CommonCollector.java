/*
 * Builds the address-procedure message for the general case and writes the same steps into the
 * runtime log, block by block, through the inherited LogBridge. buildMsg first logs the final
 * result, then the head, then the candidates that carry a start condition together with their
 * evaluation. It then ends with either a "nothing entered" message or the unconditional
 * candidates, the scheme path and the entered process. setBuilder and setAddressProcedure must be
 * called before buildMsg runs.
 */
package kd.bos.workflow.engine.impl.log.builder;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

/**
 * description: 通用消息收集
 */
public final class CommonCollector extends MsgCollector{

    public CommonCollector() {
    }



    /**
     * The result summary is written into its own closed blocks before anything else, so it sits at
     * the top of the log. getHead without a status argument means OnlyMsgStatus.FALSE, so the head
     * ends with the LANG_18 segment built from LANG_17.
     */
    @Override
    public String buildMsg() {

        // step1 加入 寻址结果消息
        String result = this.addressResult(addressProcedure.getEnteredProcess(), addressProcedure.getAllowNextParticipant());
        log.writeToTempBlock(AddressProcedureMultiLang.LANG_43.getDesc() + result);
        log.writeToTempBlock(AddressProcedureMultiLang.LANG_44.getDesc());

        // step2 写入 head 消息
        StringBuilder content = builder.getHead(addressProcedure);
        // writeLog turns each {{...}} segment of the head into a separate block, while content
        // keeps the braces.
        log.writeLog(content.toString());

        // step3 有条件的流程入口列表
        log.writeToThisBlock(AddressProcedureMultiLang.LANG_39.getDesc());
        
        // 找到所有寻址后的流程数据
        List<AlternativeProcess> alternativeProcesses = this.addressProcedure.getAlternativeProcesses();
        // Both lists come back non-null, and empty when the candidate list is null. They split the
        // candidates by whether the start condition is empty.
        List<AlternativeProcess> hasConditionProcessList = builder.getHasConditionList(alternativeProcesses);
        List<AlternativeProcess> noConditionProcessList = builder.getNoConditionList(alternativeProcesses);
        AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();

        if (hasConditionProcessList == null || hasConditionProcessList.isEmpty()) {
            String desc = AddressProcedureMultiLang.LANG_42.getDesc();
            content.append(desc);
            log.writeToThisBlock(desc);
        } else {
            // Example: candidates numbered A and B give "【A】、【B】". The whole paragraph is wrapped
            // in {{}} so writeLog opens one block for it.
            List<String> hasConditionProcessMsgList = hasConditionProcessList.stream()
                    .map(item -> "【" + item.getNumber() + "】")
                    .collect(Collectors.toList());
            String join = Joiner.on("、").join(hasConditionProcessMsgList);
            String hasConditionMsg = "{{" + AddressProcedureMultiLang.LANG_28.getDesc()
                    + join + "。\n"
                    + AddressProcedureMultiLang.LANG_29.getDesc() + "}}";
            log.writeLog(hasConditionMsg);
            content.append(hasConditionMsg).append("\n");

            // logContentList opens another block and writes each conditional candidate's tips,
            // parsed condition and status. Its joined text is added to content without a trailing
            // newline.
            String contentListStr = logContentList(hasConditionProcessList);
            content.append(contentListStr);
        }

        // Stops early when nothing was entered: no entered process at all, or no unconditional
        // candidates and no entered process with a definition id. Past this point enteredProcess
        // is dereferenced, so this guard is what keeps it from being null.
        if (enteredProcess == null
                || (noConditionProcessList.isEmpty() && enteredProcess.getProcessDefinitionId() == null)) {

            // writeToPreBlock ends the open block before each of these writes, so the no-entry
            // messages and LANG_45 close out the log.
            String s1 = AddressProcedureMultiLang.LANG_30.getDesc();
            String s2 = AddressProcedureMultiLang.LANG_31.getDesc();
            content.append(s1).append(s2);
            log.writeToPreBlock(s1 + s2);
            log.writeToPreBlock(AddressProcedureMultiLang.LANG_45.getDesc());

            return content.toString();
        }

        // The unconditional candidates are listed, with their count, only when the entered process
        // itself has no start condition. An entered process with a start condition skips this
        // part.
        if (StringUtils.isEmpty(enteredProcess.getStartCondition())) {
            // 没有发起条件
            String s1 = AddressProcedureMultiLang.LANG_32.getDesc();
            log.writeToPreBlock(s1);
            // Example: three unconditional candidates give LANG_33 formatted with 3, followed by
            // their 【type】【name】 entries joined by 、.
            String s2 = String.format(AddressProcedureMultiLang.LANG_33.getDesc(), noConditionProcessList.size());
            String processMsgListStr = builder.getProcessMsgListStr(noConditionProcessList);
            content.append(s1);
            content.append(s2);
            log.writeToThisBlock(s2 + processMsgListStr);
            content.append(processMsgListStr).append("\n");
        }

        // 定位到方案信息
        Boolean justAddress = addressProcedure.getAllowNextParticipant();
        String schemeMsg = builder.getSchemeMsg(enteredProcess.getSchemePathItemList(), enteredProcess.getTargetScheme());

        // An empty scheme message means there is no scheme list, no target, only a lone default
        // scheme, or no non-default scheme left. In that case only the entered-process line is
        // written.
        if (StringUtils.isEmpty(schemeMsg)) {
            
            String s = builder.enteredMsg(enteredProcess, justAddress);
            log.writeToPreBlock(s);
            return content.append(s).toString();

        } else {
            // The log gets the scheme head, then the non-default schemes from logSchemeList, then
            // the entered line. Content gets the head, the newline-joined scheme lines and the
            // entered line.
            String schemeHead = AddressProcedureMultiLang.LANG_34.getDesc();
            String enteredMsg = builder.enteredMsg(enteredProcess, justAddress);
            log.writeToPreBlock(schemeHead);
            logSchemeList(enteredProcess.getSchemePathItemList(), enteredProcess.getTargetScheme());
            log.writeToPreBlock(enteredMsg);
            return content.append(schemeHead).append(schemeMsg).append(enteredMsg).toString();

        }

    }

    // 寻址结果信息
    public String addressResult(AlternativeProcess enteredAddress, boolean justAddress ) {
        // A missing or empty entered process yields LANG_45 plus a newline. Otherwise the result
        // is the same entered line that buildMsg writes at its end, with the template chosen by
        // justAddress.
        if (enteredAddress == null || enteredAddress.isEmpty()) {
            return AddressProcedureMultiLang.LANG_45.getDesc() + "\n";
        }

        return builder.enteredMsg(enteredAddress, justAddress);
    }

}
