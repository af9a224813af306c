/*
 * Evaluates one process macro name against an execution. Cases are checked in order.
 * "initiatorName", in any letter case, returns the start user's name. Any macro not ending in
 * CalculatorConstants.FORKRESULT_TYPE is looked up in wf_expressionext, and the named parse class
 * is built with the macro and has its parseMacro invoked reflectively. The remaining macros name a
 * fork node and its first node: the fork's cycle count is read from historic variables and the
 * branch result for that cycle is returned. buildEnumText then publishes that result as a single
 * labelled enum item when a marker transient variable asks for it. Lookup failures return ""
 * instead of throwing.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 流程相关的宏解析：
 */
public class ProcessMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    private Log logger = LogFactory.getLog(getClass());

    public static final String INITIATORNAME = "initiatorName";

    /**
     * Maps the result keys "emptyVal", "approve" and "reject" to localised labels used by
     * buildEnumText.
     */
    private Map<String, String> types = new LinkedHashMap<String, String>();

    public ProcessMacroParserImpl(String macro) {
        super(macro);
        types.put("emptyVal", ResManager.loadKDString("空", "ExpressionPropUtils_12",
                "bos-wf-engine"));
        types.put("approve", ResManager.loadKDString("同意", "ExpressionPropUtils_13",
                "bos-wf-engine"));
        types.put("reject", ResManager.loadKDString("驳回", "ExpressionPropUtils_14",
                "bos-wf-engine"));
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        String prop = macro;

        if (INITIATORNAME.equalsIgnoreCase(prop)) {
            long startUserId = execution.getProcessInstance().getStartUserId();
            // A non-positive start user ID returns "" without a lookup. A lookup error is logged
            // and also returns "".
            if (startUserId > 0L) {
                try {
                    Map<String, Object> user = UserServiceHelper.getUserInfoByID(startUserId);
                    return user != null && user.get("name") != null ? user.get("name") : "";
                } catch (Exception e) {
                    logger.warn(String.format("cannot feture user name for id[%s]", startUserId));
                    return "";
                }
            } else {
                return "";
            }
        }

        if (!prop.endsWith(CalculatorConstants.FORKRESULT_TYPE)) {
            // 表达式的动态属性
            try {
                QFilter[] qs = {new QFilter("number", "=", prop)};
                // Only the parseclass field is loaded, from the record whose number equals the
                // whole macro.
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle("wf_expressionext", "parseclass", qs);
                if (dyn == null || dyn.getString("parseclass") == null) {
                    return "";
                }
                // The class must have a constructor taking the macro string and a parseMacro
                // method accepting the execution. A missing class or constructor, or an error
                // inside the plugin, is logged and gives "".
                Class cls = ReflectUtil.loadClass(dyn.getString("parseclass"));
                Constructor cst = cls.getDeclaredConstructor(String.class);
                return MethodUtils.invokeMethod(cst.newInstance(prop), "parseMacro", execution);
            } catch (Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
                return "";
            }
        }

        // After the suffix is removed, "x$forkA$node1" splits into ["x", "forkA", "node1"], and
        // the first part is ignored. Because split drops trailing empty strings, "x$forkA$" yields
        // two parts and returns "".
        String[] exps = prop.substring(0, prop.length() - CalculatorConstants.FORKRESULT_TYPE.length()).split("\\$");
        if (exps == null || exps.length != 3) {
            return "";
        }

        String forkNode = exps[1];
        String forkNumber = ForkJoinUtils.getNumber(exps[1], execution.getProcessInstance());
        String forkFirstNode = exps[2];
        // The cycle variable is named after the fork's number from ForkJoinUtils.getNumber plus
        // "_forkNodeEnterCycle".
        String[] variables = {forkNumber + "_" + "forkNodeEnterCycle"};
        HistoricVariableInstanceEntityManager hivarMgr = Context.getCommandContext().getHistoricVariableInstanceEntityManager();
        Map<String, Object> vals = hivarMgr.findHistoricVariableInstancesByExecutionId(
                execution.getProcessInstanceId(), variables);
        // With no recorded cycle, a pre-computation run, marked by PERCOMPUTATION_VARIABLE,
        // assumes "approve". Any other run returns "".
        if (vals == null || vals.isEmpty()) {
            // 预计算时默认按同意处理
            if (execution.getTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE) != null) {
                String result = "approve";
                buildEnumText(execution, result);
                return result;
            }
            return "";
        }

        String cycle = String.valueOf(vals.get(variables[0]));
        // The stored value must be an integer string. Anything else throws NumberFormatException,
        // which is not caught here.
        int cycleInt = Integer.parseInt(cycle);

        String result = ForkJoinUtils.getItemForkResult(forkNode, forkFirstNode, cycleInt,
                execution.getProcessInstance());

        // The fallback goes back only one cycle. With cycle 3 empty, cycle 2 is tried. With cycle
        // 1 empty, the result stays empty.
        if (WfUtils.isEmpty(result) && cycleInt > 1) {
            // 当前轮次无结果时取上一轮的结果
            --cycleInt;
            result = ForkJoinUtils.getItemForkResult(forkNode, forkFirstNode, cycleInt,
                    execution.getProcessInstance());
        }

        buildEnumText(execution, result);

        return result;
    }

    /**
     * Acts only while BUILDENUMMARCOMARK is set. The marker is removed first, so one evaluation
     * consumes it, and ENUMMARCOCOMBOS is written once per marker. A key missing from types,
     * including an empty result, gets an empty label.
     */
    protected void buildEnumText(ExecutionEntity execution, String key) {
        if (execution.getTransientVariable(VariableConstants.BUILDENUMMARCOMARK) != null) {
            execution.removeTransientVariable(VariableConstants.BUILDENUMMARCOMARK);
            List<ValueMapItem> items = new ArrayList<ValueMapItem>(1);
            ValueMapItem item = new ValueMapItem();
            item.setValue(key);
            String n = this.types.get(key);
            if (n == null) {
                n = "";
            }
            item.setName((LocaleString) WfUtils.getMultiLangValue(n));
            items.add(item);
            execution.setTransientVariable(VariableConstants.ENUMMARCOCOMBOS, items);
        }
    }

}
