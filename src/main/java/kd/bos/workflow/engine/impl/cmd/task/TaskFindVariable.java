/*
 * Reads one named variable for a task id, first from runtime variable instances and, when that map
 * is empty, from historic ones.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 
 * 取任务内变量
 *
 */
public class TaskFindVariable implements Command<String>,Serializable 
{ 
	private static final long serialVersionUID = 1L;
	private  Long taskId;
	private  String name;
	public TaskFindVariable(Long taskId,String name) {
		this.taskId = taskId;
		this.name = name;
	}
	 
	@Override
	public String execute(CommandContext commandContext) {
		String[] names= {name};
		Map<String, Object> variables=commandContext.getVariableInstanceEntityManager().findVariableInstancesByExecutionAndNames(taskId, names);
		if(WfUtils.isEmptyForMap(variables)) {
			// This historic lookup runs only when the runtime lookup returned an empty map.
			variables=commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByExecutionId(taskId, names);
		}
		// The value is cast to String, so the stored variable must be a String or null.
		return (String) variables.get(name);
	}
}
