/*
 * Resolves a sub-process result macro to the result string that a call activity stored, and
 * reports a reject-to-parent abort as reject. When the execution carries the enum-building marker,
 * it also publishes a one-item value/label list for that result as a transient variable.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.calculator.DefaultMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class CallActivityResultMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {
    private static Log logger = LogFactory.getLog(CallActivityResultMacroParserImpl.class.getName());
    /**
     * Insertion-ordered map from result key to localized label, filled only in the constructor.
     */
    private Map<String, String> types = new LinkedHashMap<>();

    public CallActivityResultMacroParserImpl(String macro) {
        super(macro);
        this.types.put("approve", ResManager.loadKDString("审批通过", "ExpressionPropUtils_22", "bos-wf-engine", new Object[0]));
        this.types.put("reject", ResManager.loadKDString("审批不通过", "ExpressionPropUtils_32", "bos-wf-engine", new Object[0]));
        this.types.put(HistoryConstants.ENDTYPE_AUDITABORT, ResManager.loadKDString("审批终止", "ExpressionPropUtils_27", "bos-wf-engine", new Object[0]));
        this.types.put(HistoryConstants.ENDTYPE_FORCEABORT, ResManager.loadKDString("管理员终止", "ExpressionPropUtils_28", "bos-wf-engine", new Object[0]));
    }

    /**
     * During pre-computation it returns approve without reading any process variable, and it can
     * still build the enum list.
     */
    public Object parseMacro(ExecutionEntity execution) {
        if (execution.getTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE) != null) {
            String result = "approve";
            buildEnumText(execution, result);
            return result;
        }
        // The macro must end with MACRO_SUBPROCESSRESULT, and stripping that suffix leaves the
        // activity id. The value is read from the process-instance variable named by the activity
        // id, an underscore, and SUBPROCESSRESULT.
        String activityid = this.macro.substring(0, this.macro.length() - CalculatorConstants.MACRO_SUBPROCESSRESULT.length());
        Object ret = execution.getProcessInstance().getVariable(String.format("%s_%s", new Object[]{activityid, VariableConstants.SUBPROCESSRESULT}));
        ret = getSubProcessResultStrByVariableRet(ret);
        logger.debug(String.format("获取[%s]的子流程结果[%s]", new Object[]{activityid, ret}));
        // String.valueOf turns a missing result into the text null, which has no label, so the
        // item's name becomes empty.
        buildEnumText(execution, String.valueOf(ret));
        return ret;
    }

    private Object getSubProcessResultStrByVariableRet(Object variableRet) {
        if (HistoryConstants.ENDTYPE_ABORTBYREJECTTOPARENTPROCESS.equals(variableRet)) {
            return "reject";
        }
        return variableRet;
    }

    protected void buildEnumText(ExecutionEntity execution, String key) {
        // The marker is removed before the list is built, so only the first parse after the marker
        // is set produces the list.
        if (execution.getTransientVariable(VariableConstants.BUILDENUMMARCOMARK) != null) {
            execution.removeTransientVariable(VariableConstants.BUILDENUMMARCOMARK);
            List<ValueMapItem> items = new ArrayList<>(1);
            ValueMapItem item = new ValueMapItem();
            item.setValue(key);
            String n = this.types.get(key);
            // Keys outside the four mapped results get an empty name rather than null.
            if (n == null) {
                n = "";
            }
            item.setName((LocaleString) WfUtils.getMultiLangValue(n));
            items.add(item);
            execution.setTransientVariable(VariableConstants.ENUMMARCOCOMBOS, items);
        }
    }
}
