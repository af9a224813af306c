/*
 * Finds the nodes that a given task can be rejected back to, as WFFlowNode objects. It loads the
 * task's definition key and process ids, resolves the BPMN model, and returns an empty list for a
 * missing task, a missing model, a business flow or a no-code flow. Otherwise it asks
 * BpmnModelUtil for the reject nodes, drops start, end and notify nodes, and copies each remaining
 * element's id, name, number, type and, for user tasks, extended attributes. If the lookup throws,
 * the exception is logged rather than rethrown.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 获取当前节点驳回可选节点列表
 *
 */
public class GetRejectedPreNodeCmd implements Command<List<WFFlowNode>> {
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Id of the task whose reject options are computed; it is read only in execute.
	 */
	private Long taskId;

	public GetRejectedPreNodeCmd(Long taskId) {
		this.taskId = taskId;
	}


	@Override
	public List<WFFlowNode> execute(CommandContext commandContext) {
		logger.debug(String.format("GetCurrNodePreNode taskId is:%s", taskId));

		// 通过TaskId获取当前任务活动节点
		String selectFields = "taskDefinitionKey,processDefinitionId,processInstanceId";
		// Only these three columns are loaded, so no other field of this entity should be relied
		// on here.
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId, selectFields);
		if (taskEntity == null) {
			return new ArrayList<>();
		}
		String nodeId = taskEntity.getTaskDefinitionKey();
		Long processDefId = taskEntity.getProcessDefinitionId();
		Long processInstanceId = taskEntity.getProcessInstanceId();
		// The model is resolved from both the definition id and the instance id, not from the
		// definition alone.
		BpmnModel model = ProcessDefinitionUtil.getBpmnModel(processDefId, processInstanceId);

		// 检查流程类型,只允许工作流类型的流程模型进行驳回操作
		if (model == null || BpmnModelUtil.isBizFlow(model.getMainProcess().getProcessType())
				|| ModelType.NoCodeFlow.toString().equals(model.getMainProcess().getProcessType())) {
			return new ArrayList<>();
		}

		// Starts empty so that if getRejectNodes throws, the loop below builds an empty result.
		List<FlowElement> nodes = new ArrayList();

		try {
			// 从bpmn模型中获取相关驳回节点
			nodes = BpmnModelUtil.getRejectNodes(model, nodeId);
			// 过滤非人工节点
			nodes = this.filterOptionalNodes(nodes);
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		// 组装数据返回
		List<WFFlowNode> wfNodes = new ArrayList<WFFlowNode>(nodes.size());
		// Collects node numbers only for the debug log below, with a trailing comma, e.g.
		// "N1,N2,".
		StringBuilder nodeIds = new StringBuilder();
		for (FlowElement flowElement : nodes) {
			WFFlowNode wfFlowNode = new WFFlowNode();
			wfFlowNode.setId(flowElement.getId());
			wfFlowNode.setName(new LocaleString(flowElement.getName()));
			wfFlowNode.setNumber(flowElement.getNumber());
			nodeIds.append(flowElement.getNumber()).append(",");
			wfFlowNode.setType(flowElement.getType());
			if (flowElement instanceof UserTask) {
				// Extended attribute groups are converted only for user tasks; other node types
				// leave them unset.
				wfFlowNode.setExtAttrGroup(BpmnModelUtil.extendAttributeGroupConverterToWF(flowElement));
			}
			wfNodes.add(wfFlowNode);
		}
		logger.debug(String.format("nodeIds are %s", nodeIds));
		return wfNodes;
	}

	/**
	 * 过滤非人工节点
	 */
	private List<FlowElement> filterOptionalNodes(List<FlowElement> nodesWithoutFilter) {
		// Keeps input order and drops only start, end and notify nodes, e.g. [Start, UserTask A,
		// Notify, End] gives [UserTask A].
		List<FlowElement> filterNodes = new ArrayList<>(nodesWithoutFilter.size());
		for (FlowElement node : nodesWithoutFilter) {
			if (node instanceof StartEvent) {
				continue;
			}
			if (node instanceof EndEvent) {
				continue;
			}
			if (node instanceof NotifyTask) {
				continue;
			}
			filterNodes.add(node);
		}
		return filterNodes;
	}

}
