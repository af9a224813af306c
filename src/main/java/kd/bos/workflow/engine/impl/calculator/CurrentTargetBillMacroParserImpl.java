/*
 * Macro parser that lists the downstream bills of the process's bill. It queries the business-flow
 * tracker with the execution's entity number and its business key, which must parse as a long. It
 * returns the target entity numbers joined by commas, or "" when there are none.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 当前下游单据宏
 * 
 * 返回当前流程对应单据的下游单据实体编码,多个用逗号分隔
 * 
 */
public class CurrentTargetBillMacroParserImpl extends DefaultMacroParserImpl {

    protected static Log logger = LogFactory.getLog(CurrentTargetBillMacroParserImpl.class);

    /**
     * @param macro
     *            处理的宏
     */
    public CurrentTargetBillMacroParserImpl(String macro) {
        super(macro);
    }

    /**
     * 根据当前单据id和单据类型，查询其下游单据
     * 
     */
    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // 根据单据id和单据类型查询下游单据
        Map<String, HashSet<Long>> ret =
            BFTrackerServiceHelper.findTargetBills(execution.getEntityNumber(), new Long[] {
                Long.valueOf(execution.getBusinessKey())});
        // Only the map keys, the target entity numbers, are used; the target bill ids are dropped.
        // For example, {"a":{1,2},"b":{3}} gives "a,b", in key-set order.
        if (!ret.isEmpty()) {
            Set<String> entityNumberSet = ret.keySet();
            String op = WfUtils.listToString(entityNumberSet, ",");
            logger.debug("CurrentTargetBillMacroParserImpl:" + op);
            return op;
        }

        return "";
    }

}
