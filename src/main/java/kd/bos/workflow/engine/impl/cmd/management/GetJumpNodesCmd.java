/*
 * Builds the list of nodes that the process instance owning the given execution can currently be
 * jumped from, each as a map with a "caption" and a "value" holding the activity id. It first
 * reads the instance's dead-letter jobs: if any have a running-job handler type, only executions
 * on those jobs' nodes count, otherwise every active, non-scope child execution does. Gateways,
 * boundary events and non-flow-node elements are skipped, and each activity id is listed once.
 * Join nodes of fork/join structures are held back and added at the end only when no collected
 * fork path contains their structure path.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 获取可跳转节点Cmd
 *
 */
public class GetJumpNodesCmd implements Command<List<Map<String, Object>>> {

	private Long executionId;
	
	public GetJumpNodesCmd(Long executionId) {
		this.executionId = executionId;
	}
	
	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
		Long procinstId = execution.getProcessInstanceId();
		List<DeadLetterJobEntity> deadJobs = commandContext.getDeadLetterJobEntityManager()
				.findJobsByProcessInstanceId(procinstId);
		// Holds element ids of dead-letter jobs whose handler type RuntimeUtil.isRunningJob
		// accepts.
		Set<String> deadNodes = new HashSet<String>(deadJobs.size());
		for(DeadLetterJobEntity d : deadJobs) {
			if(RuntimeUtil.isRunningJob(d.getJobHandlerType())) {
				deadNodes.add(d.getElementId());
			}
		}
		// True when no such node exists; the dead-node filter in the loop is then switched off.
		boolean fromExecution = deadNodes.isEmpty();
		List<ExecutionEntity> allExecutions = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(procinstId);
		Set<String> currentNodeIds = new HashSet<String>();
		List<Map<String, Object>> comboItems = new ArrayList<>();
		BpmnModel bpmnModel = null;
		Map<String, NodeForkJoinModel> models = null;
		Set<String> forkPaths = new HashSet<>(16);
		Map<String, Map<String, Object>> joinItems = new HashMap<>(16);
		for (ExecutionEntity e : allExecutions) {
			String actId = e.getActivityId();
			// Inactive and scope executions are skipped, and so are nodes already listed, which
			// keeps each activity id unique in the result.
			if (!e.isActive() || e.isScope() || currentNodeIds.contains(e.getActivityId())
					|| (!fromExecution && !deadNodes.contains(actId))) {
				continue;
			}
			// The BPMN model and its fork/join map are loaded lazily, once, and only if some
			// execution passes the first filter.
			if (bpmnModel == null) {
				bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), procinstId);
				models=bpmnModel.getMainProcess().getForkJoinModels();
			}
			FlowElement ele = bpmnModel.getFlowElement(actId);
			if (ele instanceof Gateway || ele instanceof BoundaryEvent || !(ele instanceof FlowNode)) {
				continue;
			}
			currentNodeIds.add(actId);
			Map<String, Object> comboItem = new HashMap<>();
			// Falls back to the model element's name when the execution's localized activity name
			// is empty.
			if (WfUtils.isEmpty(e.getActivityName().getLocaleValue()))
				comboItem.put("caption", new LocaleString(bpmnModel.getFlowElement(actId).getName()));
			else
				comboItem.put("caption", new LocaleString(e.getActivityName().getLocaleValue()));

			comboItem.put("value", actId);
			// A node with a boundary event discards everything collected so far and ends the scan;
			// held-back join items are still checked below.
			if (WfUtils.isNotEmpty(bpmnModel.getMainProcess().getBoundaryEventId(e.getActivityId()))) {
				comboItems =new ArrayList<>();
				comboItems.add(comboItem);
				break;
			}
			if (models != null) {
				NodeForkJoinModel model = models.get(actId);
				if (model != null) {
					String cpath = model.getForkStructure();
					if (model.isJoinNode()) {
						// Example: fork structure "A" gives key "A$"; the join is held back unless
						// a fork path already seen contains "A$".
						String markKey = String.format("%s$", cpath);
						boolean flag = false;
						for (String path : forkPaths) {
							if (flag = path.contains(markKey)) {
								break;
							}
						}
						if (!flag) {
							joinItems.put(markKey, comboItem);
						}
						continue;
					} else {
						forkPaths.add(cpath);
					}
				}
			}
			comboItems.add(comboItem);
		}
		// Re-checked after the scan, because a fork path collected after the join node was visited
		// must still suppress it.
		for (Map.Entry<String, Map<String, Object>> entry : joinItems.entrySet()) {
			boolean contains = false;
			for (String fp : forkPaths) {
				if (contains = fp.contains(entry.getKey())) {
					break;
				}
			}
			if (!contains) {
				comboItems.add(entry.getValue());
			}
		}
		return comboItems;
	}

}
