/*
 * Builds the TaskHandleContext that a task needs before it is handled. The parent class first
 * loads the task and agent data. The rest is skipped when no task is found or the caption-only
 * scene applies. Otherwise this command resolves the BPMN model and the user-task node, decides
 * whether the bill is view-only or editable, and collects the nodes of related composite tasks. It
 * then loads the chosen process variables and copies the process documentation and the start app
 * id. The param object is read both by the parent's loading and by loadVariables.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.DefaultWorkflowElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 
 * 类名: SetUpTaskHandleContextCmd </br>
 * 描述: 装载任务的办理之前需要其他操作相距的数据 </br>
 * </br>
 */
public class SetUpTaskHandleContextCmd extends SetUpAgentTaskHandleContext implements Command<TaskHandleContext> {

	private static final long serialVersionUID = 4301977701081221479L;
	/**
	 * Handling request; loadVariables also reads its "procVariableNames" custom parameter.
	 */
	private TashHandleParam param = null;

	/**
	 * 构造函数
	 * 
	 * @param param
	 */
	public SetUpTaskHandleContextCmd(TashHandleParam param) {
		this.param = param;
	}

	@Override
	public TaskHandleContext execute(CommandContext commandContext) {
		// 上下文
		TaskHandleContext context = new TaskHandleContext();

		/* 装载任务对象 */
		super.getAgentTaskHandleContextData(commandContext, param, context);

		TaskInfo taskInfo = context.getTask();
		boolean isGetCaption = super.isGetCaptionScene(param);
		if (null == taskInfo || isGetCaption) {
			// Returns only what the parent loaded: no model, node, variables or view flags are set
			// in this case.
			return context;
		}

		// 获取流程模型和审批节点
		BpmnModel model = ProcessDefinitionUtil.getBpmnModel(taskInfo.getProcessDefinitionId(),
				taskInfo.getProcessInstanceId());
		context.setBpmnModel(model);
		// With no model, elem stays null, which later forces view-only. The cast assumes the node
		// for the task key is a UserTask.
		UserTask elem = null == model ? null : (UserTask) model.getFlowElement(taskInfo.getTaskDefinitionKey());
		context.setFlowElement(elem);

		// 表单处理
		boolean isOnlyView = onlyView(elem);
		// onlyView returns true for a null node, an empty type, or any type other than the three
		// audit types, so such tasks are always shown read-only.
		if (isOnlyView) {
			context.setOnlyView(Boolean.TRUE);
		}

		// 表单处理
		if (context.getOnlyView()) {
			// A read-only task shows the bill in view mode.
			context.setBillView(Boolean.TRUE);
		} else {
			// 对会签处理的特殊处理
			boolean isPartipant = context.getTaskParticipant();
			if (isPartipant) {
				// In this branch getOnlyView() is false, so a countersign participant gets an
				// editable bill view.
				context.setBillView(context.getOnlyView());
			} else if (null != model && context.getTaskCoordinate()) {
				UserTask userTask = (UserTask) model.getFlowElement(taskInfo.getTaskDefinitionKey());
				// This looks up the same node as elem. The bill is made editable only when the
				// node's bill setting allows field changes and its auto-coordinate model also
				// allows field changes. Otherwise billView keeps whatever value the context
				// already had.
				if (userTask.getBillSetting() != null && userTask.getBillSetting().isFieldModified()
						&& userTask.getAutoCoordinateModel() != null
						&& userTask.getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
					context.setBillView(Boolean.FALSE);
				}
			}
		}

		// 处理综合任务
		if (elem != null && elem.isCompositeTasks()) {
			// Keyed by task id. The current task is put last, so it replaces any entry with the
			// same id from the query.
			Map<Long, DefaultWorkflowElement> relateTaskInfos = new HashMap<>();
			List<HistoricTaskInstanceEntity> taskEntities = commandContext.getHistoricTaskInstanceEntityManager()
					.findCompositeTasksByTaskId(taskInfo.getId(), taskInfo.getProcessInstanceId());
			if (taskEntities != null && !taskEntities.isEmpty()) {
				for (HistoricTaskInstanceEntity task : taskEntities) {
					// Without a model no related entries are added, and the map ends up holding
					// only the current task.
					if (model != null) {
						FlowElement flowElement = model.getFlowElement(task.getTaskDefinitionKey());

						DefaultWorkflowElement defaultWorkflowElement = new DefaultWorkflowElement();
						defaultWorkflowElement.setId(flowElement.getId());
						defaultWorkflowElement.setName(flowElement.getName());
						defaultWorkflowElement.setType(flowElement.getType());
						defaultWorkflowElement.setNumber(flowElement.getNumber());
						// A related task counts as finished once its historic end time is set.
						defaultWorkflowElement.setFinished(task.getEndTime() != null);
						defaultWorkflowElement.setBizIdentifyKey(flowElement.getBizIdentifyKey());

						if (flowElement instanceof UserTask && ((UserTask) flowElement).getBillSetting() != null) {
							defaultWorkflowElement.setFormKey(((UserTask) flowElement).getBillSetting().getFormKey());
							defaultWorkflowElement
									.setMobileFormKey(((UserTask) flowElement).getBillSetting().getMobilFormKey());
						}

						relateTaskInfos.put(task.getId(), defaultWorkflowElement);
					}
				}
			}

			DefaultWorkflowElement defaultWorkflowElement = new DefaultWorkflowElement();
			defaultWorkflowElement.setId(elem.getId());
			defaultWorkflowElement.setName(elem.getName());
			defaultWorkflowElement.setType(elem.getType());
			defaultWorkflowElement.setNumber(elem.getNumber());
			defaultWorkflowElement.setBizIdentifyKey(elem.getBizIdentifyKey());
			if (elem instanceof UserTask && elem.getBillSetting() != null) {
				defaultWorkflowElement.setFormKey(elem.getBillSetting().getFormKey());
				defaultWorkflowElement.setMobileFormKey(elem.getBillSetting().getMobilFormKey());
			}
			// Finished is set only for historic tasks; a runtime task keeps the element's default.
			if (taskInfo instanceof HistoricTaskInstanceEntity) {
				defaultWorkflowElement.setFinished(((HistoricTaskInstanceEntity) taskInfo).getEndTime() != null);
			}
			relateTaskInfos.put(taskInfo.getId(), defaultWorkflowElement);

			context.setRelateTaskInfos(relateTaskInfos);
		}

		// 获取流程实例ID
		Long procInstanceId = taskInfo.getProcessInstanceId();

		// 组装变量到上下文内
		loadVariables(commandContext, context, procInstanceId);

		// 流程说明
		if (null != model) {
			kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
			if (null != process) {
				context.setDocumentation(process.getDocumentation());
			}
		}

		// 获取启动应用的编码
		if (null != taskInfo && WfUtils.isNotEmpty(taskInfo.getProcessInstanceId())) {
			// Reads the value that loadVariables just put in the context, so this must run after
			// it.
			Object startAppIdObj = context.getVaraibleValue(VariableConstants.STARTAPPID);
			if (WfUtils.isNotEmptyString(startAppIdObj)) {
				context.setStartAppId(startAppIdObj.toString());
			}
		}
		return context;
	}

	/**
	 * 装载流程变量到上下文
	 * 
	 * @param commandContext
	 * @param context
	 * @param procInstanceId
	 */
	private void loadVariables(CommandContext commandContext, TaskHandleContext context, Long procInstanceId) {
		// Always asks for STARTAPPID and PAGEPARAMETER. Caller names from "procVariableNames" are
		// put in front. For example, "a,b" splits into a, b and then the two constants.
		String defName = String.format("%s,%s",
				new Object[] { VariableConstants.STARTAPPID, VariableConstants.PAGEPARAMETER });
		String procVariableNames = (String) this.param.getCustomParam("procVariableNames");
		if (WfUtils.isNotEmpty(procVariableNames)) {
			defName = procVariableNames + "," + defName;
		}
		String[] names = defName.split(",");

		List<ValueFields> variables = null;
		// Runtime variables are read only for "toHandle" contexts. Any other type, or an empty
		// runtime result, falls back to history.
		if ("toHandle".equals(context.getType())) {
			variables = commandContext.getVariableInstanceEntityManager()
					.findVariableInstancesByProcessInstanceId(procInstanceId, names);
		}
		if (variables == null || variables.isEmpty()) {
			variables = commandContext.getHistoricVariableInstanceEntityManager()
					.findHistoricVariableInstancesByProcessInstanceId(procInstanceId, names);
		}

		Map<String, Object> tmp = new HashMap<>();
		// Process-level values go in first. A PAGEPARAMETER stored on this task then overwrites
		// the process-level one under the same key.
		splitProcessInstanceVals(tmp, variables, Arrays.asList(names), procInstanceId);
		splitTaskInstanceVals(tmp, variables, Collections.singletonList(VariableConstants.PAGEPARAMETER),
				context.getTaskId());
		// Assumes the page parameter is stored as a String; another type would fail this cast.
		context.setPageParameter((String) tmp.get(VariableConstants.PAGEPARAMETER));
		context.setVariables(tmp);
	}

	/**
	 * Copies only the values bound to the given task id whose names are listed. A null list adds
	 * nothing.
	 */
	private void splitTaskInstanceVals(Map<String, Object> tmp, List<ValueFields> variables,
			Collection<String> varName, Long taskId) {
		if (variables == null) {
			return;
		}
		for (ValueFields val : variables) {
			if ((val.getTaskId() != null) && (val.getTaskId().equals(taskId))
					&& (varName.contains(val.getName_2()))) {
				tmp.put(val.getName_2(), val.getValue());
			}
		}
	}

	/**
	 * Copies only the process-scope values of this instance: the task id is null and the name is
	 * requested. Task-local copies are left to splitTaskInstanceVals.
	 */
	private void splitProcessInstanceVals(Map<String, Object> tmp, List<ValueFields> variables,
			Collection<String> varName, Long procInstanceId) {
		if (variables == null) {
			return;
		}
		for (ValueFields val : variables) {
			if ((val.getProcessInstanceId() != null) && (val.getProcessInstanceId().equals(procInstanceId))
					&& (val.getTaskId() == null) && (varName.contains(val.getName_2()))) {
				tmp.put(val.getName_2(), val.getValue());
			}
		}
	}

	/**
	 * 是否只允许查看
	 * 
	 * @param elem
	 * @return
	 */
	private boolean onlyView(UserTask elem) {
		// Returns false only for the three audit node types; everything else, including a missing
		// node, is view-only.
		if (null == elem) {
			return true;
		}

		String elementType = elem.getType();
		if (WfUtils.isEmpty(elementType)) {
			return true;
		}

		boolean isAuditFlow = "UserTask".equals(elementType) || "AuditTask".equals(elementType)
				|| "YunzhijiaTask".equals(elementType);
		return !isAuditFlow;
	}

}
