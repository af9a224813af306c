/*
 * Lists the earlier nodes of a process instance's model that lie in the same fork/join branch as a
 * given activity, or in a branch one level above or below it. The command loads the instance and
 * resolves the BPMN model from the instance's scheme id. It then compares the '$'-separated fork
 * structure of the activity with that of each previous node. Each match becomes a map holding id
 * and name, plus extended attributes when the node is a UserTask.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class TaskGetRejectInnerNodesCmd implements Command<List<Map<String, Object>>> {
	protected Log logger = LogFactory.getLog(TaskGetRejectInnerNodesCmd.class);
	private Long procinstId;
	private String activityId;

	public TaskGetRejectInnerNodesCmd(Long procinstId, String activityId) {
		this.procinstId = procinstId;
		this.activityId = activityId;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(procinstId) || WfUtils.isEmpty(activityId)) {
			logger.debug("args is null" + procinstId + activityId);
			// Bad arguments and a missing instance return null rather than an empty list, so
			// callers must handle both.
			return null;
		}

		ExecutionEntity procinst = commandContext.getExecutionEntityManager().findById(procinstId);
		if (procinst == null) {
			logger.debug(String.format("no process instance for id[%s]", procinstId));
			return null;
		}

		List<Map<String, Object>> ret = new ArrayList<>();

		BpmnModel model = new GetConfigSchemeBpmnModelCmd(procinst.getSchemeId()).execute(commandContext);

		try {
			Map<String, NodeForkJoinModel> nodeModels = model.getMainProcess().getForkJoinModels();
			// When the activity has no fork/join model, nothing is collected and an empty list is
			// returned.
			NodeForkJoinModel cNodeModel = nodeModels.get(activityId);
			if (cNodeModel != null) {
				List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(model, activityId);

				String structure = cNodeModel.getForkStructure();
				logger.debug(String.format("structure[%s]", new Object[] { structure }));
				// The path count is the number of '$'-separated segments; for example, "p1$p2"
				// gives 2.
				int pathCount = structure.split("\\$").length;

				for (FlowElement ele : preNodes) {
					// Gateways, call activities, wait tasks, start events and notify tasks are
					// never offered.
					if ((ele instanceof Gateway) || (ele instanceof CallActivity) || (ele instanceof WaitTask) || (ele instanceof StartEvent) || (ele instanceof NotifyTask)) {
						continue;
					}
					String eleId = ele.getId();
					NodeForkJoinModel itemModel = nodeModels.get(eleId);
					// Nodes with no fork/join model are skipped, and so are join nodes.
					if ((itemModel == null) || (itemModel.isJoinNode())) {
						continue;
					}
					String itemStructure = itemModel.getForkStructure();
					logger.debug(String.format("itemStructure[%s]", new Object[] { itemStructure }));
					int itemPathCount = itemStructure.split("\\$").length;
					// A node matches if its structure equals the activity's, or if one structure
					// contains the other and they differ by exactly one segment. For example,
					// activity "p1$p2" (2) matches "p1$p2$p3" (3) and "p1" (1), but not
					// "p1$p2$p3$p4" (4).
					if ((structure.equals(itemStructure)) || ((itemStructure.contains(structure)) && (itemPathCount - pathCount == 1)) || ((structure.contains(itemStructure)) && (pathCount - itemPathCount == 1))) {
						Map<String, Object> retItem = new HashMap<>();
						if ((ele instanceof UserTask)) {
							retItem.put("extAttrGroup", BpmnModelUtil.extendAttributeGroupConverterToWF(ele));
						}
						retItem.put("id", ele.getId());
						retItem.put("name", ele.getName());
						ret.add(retItem);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged, so the nodes matched before the failure are still
			// returned.
			logger.debug("getrejectNode error " + activityId + " : " + WfUtils.getExceptionStacktrace(e));
		}

		logger.debug(WfUtils.listToString(ret, ","));
		return ret;
	}
}
