/*
 * Reports a variable map as free flow when it holds a non-empty free-flow model string or a
 * dynamic type equal to the free-flow constant; a null map yields false.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class FreeFlowUtil {
    public static boolean isFreeFlow(Map<String, ?> variable) {
        boolean isFreeFlow = false;
        if (variable != null && (WfUtils.isNotEmpty((String)variable.get(VariableConstants.FREEFLOWMODELSTR))
                || VariableConstants.DYNTYPE_FREEFLOW.equals((String)variable.get(VariableConstants.DYNTYPE)))) {
            isFreeFlow = true;
        }
        return isFreeFlow;
    }

}
