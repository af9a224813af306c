package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Fills the shared fields through the parent class, then adds process variable data unless the
 * task is missing or this is the caption scene.
 */
public class SetUpTaskCustomHandleContextCmd extends SetUpAgentTaskHandleContext
		implements Command<TaskCustomHandleContext> {

	/**
	 * Each instance keeps its own parameter, which is passed to the parent's method on execute.
	 */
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
			// The variables map is set to a new empty map, so the "appnumber" lookup below reads
			// only what that map holds.
			context.setVaraibles(new HashMap<>());

			/**
			 * 取流程变量中的应用编码
			 */
			if (null != taskInfo) {
				Object startAppIdObj = context.getVaraibleValue(VariableConstants.STARTAPPID);
				if (WfUtils.isNotEmptyString(startAppIdObj)) {
					context.setStartAppId(startAppIdObj.toString());
				}
			}
		}

		return context;
	}

}
