/*
 * Lists the nodes ahead of a task's current node, using the route precomputed for its process
 * instance, and stops at the first mandatory node or at the first fork or join. The walk is a
 * single pass over the precomputed records in their stored order. A record is picked only if an
 * earlier picked record already named it as a next node.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 获取下一个必填的节点
 * 
 *
 */
public class GetNextMandatoryNodesCmd implements Command<List<Map<String, Object>>> {
	
	protected static final Log logger = LogFactory.getLog(GetNextMandatoryNodesCmd.class);

	protected Long taskId;

	public GetNextMandatoryNodesCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(0);
		logger.debug("Start execute GetNextMandatoryNodesCmd: param taskId:" + taskId);
		// A missing id and an unknown task both end in the same task-not-found error.
		if(WfUtils.isEmpty(taskId)) {
			throw ExceptionUtil.createWFMessageServiceException(null,null,WFErrorCode.taskNotFound());
		}
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if(null == task) {
			throw ExceptionUtil.createWFMessageServiceException(null,null,WFErrorCode.taskNotFound());
		}

		Long procInstId = task.getProcessInstanceId();
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), procInstId);
		String currentNodeId = task.getTaskDefinitionKey();
		// Holds the node ids reached so far. It starts with the current node and grows with each
		// picked record's next ids, so the contains test below checks whether a node has been
		// reached.
		List<String> currentNodeIds = new ArrayList<String>();
		currentNodeIds.add(task.getTaskDefinitionKey());
		logger.debug("execute GetNextMandatoryNodesCmd: param currentNodeId:" + currentNodeId);

		IPreComputorRecord record = PreComputorHelper.getPreComputorRecordByImmediateCalc(procInstId);
		List<IPreComputorRecordItem> data = record.getPcrData();

		for (IPreComputorRecordItem node : data) {
			String nodeId = node.getNodeId();
			Boolean normal = node.getIsNormal();
			// Example: with records T(next A), A(next B), B(next C) and T current, T is skipped
			// but adds A, A is returned and adds B, then B is returned. If A were mandatory, the
			// walk would end after A. Abnormal records and records not yet reached are only
			// logged.
			if (normal && currentNodeIds.contains(nodeId)) {
				FlowNode flowNode = (FlowNode)bpmnModel.getFlowElement(nodeId);
				currentNodeIds.addAll(node.getNextNodeId());
				// A fork or join ends the walk before any map is built, so it never appears in the
				// result, even though its next ids were already added.
				if((flowNode.getFork() != null && flowNode.getFork()) || (flowNode.getJoin() != null && flowNode.getJoin())) {
					break;
				}
				if(currentNodeId.equals(nodeId)) {
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("nodeId", node.getNodeId());
				map.put("nodeName", node.getNodeName());
				map.put("nodeType", node.getNodeType());
				map.put("assingee", node.getAssignee());
				map.put("assingeeName", node.getAssigneeName());
				// 用户任务附带扩展属性组
				if(flowNode instanceof UserTask) {
					map.put("extAttrGroup", BpmnModelUtil.extendAttributeGroupConverterToWF(flowNode));
				}
				result.add(map);
				if(flowNode.getControlIntensity() != null && flowNode.getControlIntensity().isMandatory()) {
					// The map is already in result, so setting the flag now still shows in the
					// returned entry.
					map.put("isMandatory", Boolean.TRUE);
					//遮蔽必填节点之后的意外的节点，例如<node id="A", next="gw">, <node id="B", next="gw">, <node id="C", next="gw">, 即A,B,C的下一个节点都是gw, 如果A是必填节点，则只返回A
					break;
				} else {
					map.put("isMandatory", Boolean.FALSE);
				}
			}else {
				logger.debug(String.format("normal:%s nodeId:%s", normal, nodeId));
				if(!normal) {
					logger.debug(node.getExceptionMsg());
				}
				
			}
		}

		return result;
	}
}
