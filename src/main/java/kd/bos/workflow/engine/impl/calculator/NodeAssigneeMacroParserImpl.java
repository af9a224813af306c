/*
 * Resolves a "<nodeId>Assignee" macro into the handler ids of the named node. parseMacro tries the
 * next-node map first, then precomputation. If the node is the current activity, it reads the
 * current activity instance, or the requesting user when isPreAssign is set. Otherwise it reads
 * the node's historic instances through getSenders. getAssigneeNames follows the same split to
 * produce display names.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class NodeAssigneeMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	public NodeAssigneeMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		List<SenderInfo> senders = new ArrayList<>();
		if (execution.getTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE) != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> getNextNodeVariable = (Map<String, Object>) execution
					.getTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE);
			if (getNextNodeVariable.get(macro) != null) {
				return getNextNodeVariable.get(macro);
			}
		}

		// The node id is the macro minus its "Assignee" suffix, so "userTask3Assignee" gives
		// "userTask3".
		String nodeId = macro.substring(0, macro.length() - "Assignee".length());
		if (execution.getTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE) != null) {
			Object result = PercomputatorUtils.getNodeAssignee(nodeId, execution);
			// Any non-null precomputed result is returned, including an empty string.
			if (result != null) {
				return result;
			}
		}

		HistoricActivityInstanceEntityManager hiActInstManager = Context.getProcessEngineConfiguration()
				.getHistoricActivityInstanceEntityManager();
		if (nodeId.equals(execution.getActivityId())) {
			// When the transient isPreAssign flag is true, the requesting user's id stands in as
			// the assignee.
			Object isPreAssign = execution.getTransientVariable("isPreAssign");
			FlowElement f = execution.getCurrentFlowElement();
			Long actInstId = execution.getCurrentActInstId();
			// With no activity instance id, or no historic record for it, the result is the empty
			// string.
			if (WfUtils.isEmpty(actInstId)) {
				return "";
			}
			HistoricActivityInstanceEntity currentActInst = hiActInstManager
					.findById(actInstId);
			if (currentActInst == null) {
				return "";
			}
			// The ids of sibling child instances sharing the parent task are joined, excluding the
			// current one, and then the current id is appended. Siblings 11 and 12 with current 13
			// give ",11,12,13", and substring(1) turns that into "11,12,13". Ids are not
			// deduplicated.
			if (f instanceof YunzhijiaTask) {
				Long parentTaskId = currentActInst.getParentTaskId();
				QFilter parentTaskIdFilter = new QFilter("parentTaskId", "=", parentTaskId);
				QFilter proceIdFilter = new QFilter("processInstanceId", "=", execution.getProcessInstanceId());
				List<HistoricActivityInstanceEntity> currentNodeInstanceEntitys = hiActInstManager.findByQueryFilters(
						new QFilter[] { parentTaskIdFilter, proceIdFilter });
				String assigneeIds = "";
				StringBuilder assigneeIdSB = new StringBuilder();
				for (HistoricActivityInstanceEntity i : currentNodeInstanceEntitys) {
					if (!i.getId().equals(actInstId) && WfUtils.isNotEmpty(i.getAssigneeId()))
						assigneeIdSB.append(',').append(i.getAssigneeId());
				}
				if (!WfUtils.isNullObject(isPreAssign) && (boolean) isPreAssign) {
					assigneeIdSB.append(',').append(RequestContext.get().getUserId());
				} else if (WfUtils.isNotEmpty(currentActInst.getAssigneeId())) {
					assigneeIdSB.append(',').append(currentActInst.getAssigneeId());
				}

				if (assigneeIdSB.length() > 0) {
					assigneeIds = assigneeIdSB.substring(1);
				}
				return assigneeIds;
			}
			if (!WfUtils.isNullObject(isPreAssign) && (boolean) isPreAssign) {
				return RequestContext.get().getUserId();
			} else if (WfUtils.isNotEmpty(currentActInst.getAssigneeId())) {
				return currentActInst.getAssigneeId().toString();
			} else {
				return "";
			}
		} else {
			// For any other node, ids come from history and only positive ids are kept, so the -1
			// entries that getSenders can add are dropped here.
			senders = getSenders(senders, execution.getProcessInstanceId(), nodeId);
			StringBuilder sbs = new StringBuilder();
			Long senderId = null;
			for (SenderInfo sender : senders) {
				senderId = sender.getAssigneeId();
				if (senderId != null && senderId > 0) {
					sbs.append(senderId).append(',');
				}
			}
			String senderIds = "";
			// Removes the trailing comma; when no id qualified, the result stays "".
			if (sbs.toString().endsWith(",")) {
				senderIds = sbs.substring(0, sbs.length() - 1);
			}
			return senderIds;
		}
	}

	@Override
	public ILocaleString getAssigneeNames(ExecutionEntity execution) {
		List<SenderInfo> senders = new ArrayList<>();
		// 8 is the length of "Assignee". For the current node, the requesting user's name is
		// returned whatever isPreAssign holds.
		final String nodeId = macro.substring(0, macro.length() - 8);
		String uid = RequestContext.get().getUserId();
		if (nodeId.equals(execution.getActivityId())) {
			return WfUtils.findUserName(Long.valueOf(uid));
		} else {
			senders = getSenders(senders, execution.getProcessInstanceId(), nodeId);
		}

		ILocaleString senderNames = new LocaleString();
		int size = senders.size();
		// Names are joined per language with a comma after every sender except the last. Unlike
		// the id path, -1 senders are included.
		for (int i = 0; i < size; i++) {
			SenderInfo sender = senders.get(i);
			ILocaleString assignee = sender.getAssignee();
			for (String key : assignee.keySet()) {
				String value = senderNames.get(key);
				StringBuilder sb = null;
				if (value == null) {
					sb = new StringBuilder();
				} else {
					sb = new StringBuilder(value);
				}
				sb.append(assignee.get(key));
				if (i < size - 1)
					sb.append(',');
				senderNames.put(key, sb.toString());
			}
		}
		return senderNames;
	}

	/**
	 * Reads the node's historic instances in the order the manager returns them. The first
	 * non-Yunzhijia instance decides the result alone: one positive or -1 sender, or none, and the
	 * loop then stops. For Yunzhijia instances, consecutive entries sharing the first one's parent
	 * task id are collected until a different parent appears.
	 */
	protected List<SenderInfo> getSenders(List<SenderInfo> senders, Long processInstanceId, String currentNodeId) {
		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		HistoricActivityInstanceEntityManager hisActivityManager = processEngineConfiguration
				.getHistoricActivityInstanceEntityManager();

		Long parentTaskId = null;
		List<HistoricActivityInstanceEntity> nodes = hisActivityManager.findByActivityId(processInstanceId,
				currentNodeId);
		for (HistoricActivityInstanceEntity node : nodes) {
			if (!node.getActivityType().equals("YunzhijiaTask")) {
				Long assigneeId = node.getAssigneeId();
				// A null id is treated as 0, so that instance adds no sender but still ends the
				// loop.
				if (null == assigneeId) {
					assigneeId = 0L;
				}
				ILocaleString assignee = node.getAssignee();
				if (assigneeId > 0) {
					senders.add(new SenderInfo(assigneeId, assignee));
				} else if (assigneeId == -1) {
					senders.add(new SenderInfo(-1L, assignee));
				}
				break;
			} else {
				if ((parentTaskId == null || parentTaskId.equals(node.getParentTaskId()))) {
					parentTaskId = node.getParentTaskId();
					Long assigneeId = node.getAssigneeId();
					ILocaleString assignee = node.getAssignee();
					if (WfUtils.isNotEmpty(assigneeId)) {
						senders.add(new SenderInfo(assigneeId, assignee));
					}
				} else {
					break;
				}
			}
		}
		return senders;
	}
}
