/*
 * Builds a TaskCustomHandleContext by running the inherited getAgentTaskHandleContextData with the
 * param held by the command, and then attaching process variables. Variables and the start
 * application id are added only when a task was found and the call is not the getCaptain scene.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The superclass supplies the context filling and the scene check. TaskCustomHandleContext must be
 * a subtype of AgentTaskHandleContext for the super call to accept it.
 */
public class SetUpTaskCustomHandleContextCmd extends SetUpAgentTaskHandleContext
		implements Command<TaskCustomHandleContext> {

	private TashHandleParam param = null;

	public SetUpTaskCustomHandleContextCmd(TashHandleParam param) {
		this.param = param;
	}

	@Override
	public TaskCustomHandleContext execute(CommandContext commandContext) {
		TaskCustomHandleContext context = new TaskCustomHandleContext();

		super.getAgentTaskHandleContextData(commandContext, param,context);

		TaskInfo taskInfo = context.getTask();

		boolean isGetCaption = super.isGetCaptionScene(param);

		if (taskInfo != null && !isGetCaption) {
			// The process-level variables of the instance (those bound to no task) are read from
			// history, so a handled task of an ended process gets them too.
			Map<String, Object> variables = new HashMap<>();
			for (HistoricVariableInstanceEntity variable : commandContext.getHistoricVariableInstanceEntityManager()
					.findByQueryFilters(new QFilter("processInstanceId", "=", taskInfo.getProcessInstanceId()))) {
				// Variables bound to a task are skipped. If a name occurs in more than one row,
				// the last row returned wins in the map.
				if (variable.getTaskId() == null) {
					variables.put(variable.getName_2(), variable.getValue());
				}
			}
			context.setVaraibles(variables);

			/**
			 * 取流程变量中的应用编码
			 */
			if (null != taskInfo) {
				// The start application id is read from the collected variables and set only when
				// it is a non-empty string.
				Object startAppIdObj = context.getVaraibleValue(VariableConstants.STARTAPPID);
				if (WfUtils.isNotEmptyString(startAppIdObj)) {
					context.setStartAppId(startAppIdObj.toString());
				}
			}
		}

		return context;
	}

}
