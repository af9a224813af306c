/*
 * Returns the set of entity numbers used by process definitions, asking the entity manager whether
 * business flows should be included.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessEntityNumbersCmd implements Command<Set> , Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Stays false when the no-argument constructor is used, so business flows are left out unless
     * requested.
     */
    private boolean isContainBizFlow = false;
    
    public GetProcessEntityNumbersCmd() {
	}
    
    public GetProcessEntityNumbersCmd(boolean isContainBizFlow) {
        this.isContainBizFlow = isContainBizFlow;
    }
    
	@Override
	public Set<String> execute(CommandContext commandContext) {
		return commandContext.getProcessDefinitionInfoEntityManager().getEntityNumberInProcess(isContainBizFlow);
	}

}
