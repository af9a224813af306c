/*
 * Resolves the initiator macro to the user id of whoever started the process.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;

public class InitiatorMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    public InitiatorMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // A pre-computation execution returns its own start user id as it is. Otherwise the
        // process instance's id is returned as a String, with 0 mapped to "".
        if(execution instanceof PreComputatorExecutionEntityImpl){
            return execution.getStartUserId();
        }
        return execution.getProcessInstance().getStartUserId() == 0 ? "" : String.valueOf(execution.getProcessInstance().getStartUserId());
    }
}
