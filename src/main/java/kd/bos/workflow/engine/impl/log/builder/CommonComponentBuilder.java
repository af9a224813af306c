/*
 * Builds the head used by the collectors: an intro segment, then a summary of entity number,
 * operation and candidate count, and for the TRUE and FALSE statuses a closing open-state segment.
 * Each segment is wrapped in {{}} so LogBridge.writeLog can split the segments into separate
 * blocks.
 */
package kd.bos.workflow.engine.impl.log.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

/**
 * description: 收集广泛通用信息的类
 */
public final class CommonComponentBuilder implements ComponentBuilder {

    @Override
    public StringBuilder getHead(AddressProcedure addressProcedure, OnlyMsgStatus only) {
        StringBuilder content = new StringBuilder("{{").append(AddressProcedureMultiLang.LANG_14.getDesc())
                .append("}}");

        // A null candidate list counts as zero candidates instead of failing.
        List<AlternativeProcess> alternativeProcesses = Optional.ofNullable(addressProcedure.getAlternativeProcesses()).orElseGet(ArrayList::new);

        // The operation is supplied as both the second and the third format argument.
        content.append(String.format("{{" + AddressProcedureMultiLang.LANG_15.getDesc() + "}}"
                , addressProcedure.getEntityNumber()
                , addressProcedure.getOperate()
                , addressProcedure.getOperate()
                , alternativeProcesses.size()));

        // UNWANTED stops after the two segments; OnlyCollector asks for this variant.
        if (OnlyMsgStatus.UNWANTED == only) {
            return content;
        }

        String open;
        // TRUE selects LANG_16; FALSE or any other value selects LANG_17 for the LANG_18 segment.
        if (OnlyMsgStatus.TRUE == only) {
            open = AddressProcedureMultiLang.LANG_16.getDesc();
        } else {
            open = AddressProcedureMultiLang.LANG_17.getDesc();
        }
        content.append(String.format("{{" + AddressProcedureMultiLang.LANG_18.getDesc() + "}}"
                , open));

        return content;
    }
}
