/*
 * Returns the variable instances of one execution keyed by name, optionally narrowed to a set of
 * names. The execution must exist: a null id or a missing execution throws before any variable is
 * read.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 取执行实例的变量实例：可只取指定名称的，可只取本执行实例上的（不含上级）。
 */
public class GetExecutionVariableInstancesCmd implements Command<Map<String, VariableInstance>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long executionId;
	protected Collection<String> variableNames;
	protected boolean isLocal;

	public GetExecutionVariableInstancesCmd(Long executionId, Collection<String> variableNames, boolean isLocal) {
		this.executionId = executionId;
		this.variableNames = variableNames;
		this.isLocal = isLocal;
	}

	@Override
	public Map<String, VariableInstance> execute(CommandContext commandContext) {
		if (executionId == null) {
			throw new WFIllegalArgumentException("executionId is null");
		}
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
		if (execution == null) {
			throw new WFObjectNotFoundException("execution " + executionId + " doesn't exist", Execution.class);
		}

		// With isLocal false, the map comes from getVariableInstances rather than
		// getVariableInstancesLocal.
		Map<String, VariableInstance> variables = isLocal ? execution.getVariableInstancesLocal() : execution.getVariableInstances();
		// A null or empty name collection returns the execution's map directly, without filtering.
		if (variableNames == null || variableNames.isEmpty()) {
			return variables;
		}
		Map<String, VariableInstance> selected = new HashMap<String, VariableInstance>();
		// Names that are not present are skipped silently, and repeated names collapse into one
		// entry; for names [a, x, a] with only a and b present, the result holds just a.
		for (String variableName : variableNames) {
			if (variables.containsKey(variableName)) {
				selected.put(variableName, variables.get(variableName));
			}
		}
		return selected;
	}

}
