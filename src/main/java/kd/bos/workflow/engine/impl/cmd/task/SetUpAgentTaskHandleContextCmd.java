/*
 * Builds an AgentTaskHandleContext by running SetUpTaskHandleContextCmd and copying its result
 * field by field. The main process documentation is taken from the BPMN model when both exist, and
 * the start application id is read from the process variables when the task belongs to a process
 * instance. The command keeps only the param given to its constructor, so each execute rebuilds
 * the whole context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 比 SetUpTaskHandleContext 精简一些东西
 */
public class SetUpAgentTaskHandleContextCmd implements Command<AgentTaskHandleContext>, Serializable {

	private static final long serialVersionUID = 1L;

	private TashHandleParam param = null;

	public SetUpAgentTaskHandleContextCmd(TashHandleParam param) {
		this.param = param;
	}

	@Override
	public AgentTaskHandleContext execute(CommandContext commandContext) {
		// All task lookup and permission decisions happen in SetUpTaskHandleContextCmd; this
		// command only reshapes its result, and the null checks below cover a context without a
		// task.
		TaskHandleContext context = new SetUpTaskHandleContextCmd(param).execute(commandContext);
		TaskInfo taskInfo = context.getTask();
		AgentTaskHandleContext agentContext = new AgentTaskHandleContext();

		agentContext.setBillExist(context.getBillExist());
		agentContext.setOnlyView(context.getOnlyView());
		agentContext.setPCShow(context.getPcShow());
		agentContext.setRelateTaskInfos(context.getRelateTaskInfos());
		agentContext.setShowByURL(context.getPcShow());
		agentContext.setTask(taskInfo);
		agentContext.setTaskCoordinate(context.getTaskCoordinate());
		agentContext.setTaskExist(context.getTaskExist());
		agentContext.setTaskId(context.getTaskId());
		agentContext.setType(context.getType());

		// 流程流转单据相关信息
		agentContext.setFormKey(context.getFormKey());
		agentContext.setMobileFormKey(context.getMobileFormKey());
		agentContext.setBillView(context.getBillView());
		agentContext.setFromHistory(context.isFromHistory());
		agentContext.setShowByURL(context.isShowByURL());
		agentContext.setTaskNotExistReason(context.getTaskNotExistReason());

		// Documentation is set only when both a model and its main process exist.
		BpmnModel model = context.getBpmnModel();

		if (null != model) {
			kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
			if (null != process) {
				agentContext.setDocumentation(process.getDocumentation());
			}
		}

		/**
		 * 取流程变量中的应用编码
		 */
		if (null != taskInfo && WfUtils.isNotEmpty(taskInfo.getProcessInstanceId())) {

			// STARTAPPID is kept only when its value is a non-empty string; otherwise startAppId
			// stays unset.
			Object startAppIdObj = context.getVaraibleValue(VariableConstants.STARTAPPID);
			if (WfUtils.isNotEmptyString(startAppIdObj)) {
				agentContext.setStartAppId(startAppIdObj.toString());
			}
		}

		agentContext.setPageParameter(context.getPageParameter());

		agentContext.setBizTask(context.isBizTask());

		return agentContext;
	}

}
