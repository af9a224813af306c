/*
 * Resolves a "last assignee" macro for an execution into a comma-separated string of the user ids
 * of the previous handlers. parseMacro first tries the precomputation and next-node transient
 * variables. If the current task has already ended, it takes the handlers of that task's own node.
 * Otherwise getSenders walks the historic activity instances backwards. The raw sender list is
 * stored in the command context under "lastAssignee", so getAssigneeNameFormat can reuse it within
 * the same command instead of walking history again. getAssigneeNames always repeats the walk. The
 * walk is bounded by a depth of 20 and a visited list.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class LastAssigneeMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	protected static Log logger = LogFactory.getLog(LastAssigneeMacroParserImpl.class);

	public LastAssigneeMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		// A precomputed result is used only when it is non-null and a non-empty string; any other
		// result falls through to the history lookup.
		if (execution.getTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE) != null) {
			Object result = PercomputatorUtils.getLastAssignee((String) execution.getTransientVariable(VariableConstants.PERCOMPUTATION_CNODE),
					execution);
			if (result != null && WfUtils.isNotEmptyString(result)) {
				return result;
			}
		}
		// The next-node map is keyed by the raw macro text, and a non-null entry is returned
		// unchanged without touching history.
		if (execution.getTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE) != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> getNextNodeVariable = (Map<String, Object>) execution
					.getTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE);
			if (getNextNodeVariable.get(macro) != null) {
				return getNextNodeVariable.get(macro);
			}
		}

		List<SenderInfo> senders = new ArrayList<>();
		HistoricActivityInstanceEntityManager hisActivityManager = Context.getProcessEngineConfiguration()
				.getHistoricActivityInstanceEntityManager();
		//当前任务已结束时，直接取当前节点的处理人
		HistoricActivityInstanceEntity currentNode;
		// Set once the current task has ended, so senders come only from that task's node and the
		// backwards walk further down is skipped.
		boolean nodeTakeoutgoing = false;
		if (WfUtils.isNotEmpty(execution.getCurrentTaskId())) {
			HistoricTaskInstanceEntity hiTask = Context.getProcessEngineConfiguration()
					.getHistoricTaskInstanceEntityManager().findById(execution.getCurrentTaskId());
			if (hiTask != null && hiTask.getEndTime() != null) {
				// 取任务节点
				nodeTakeoutgoing = true;
				// For a Yunzhijia task, the handlers are the child activity instances whose
				// parenttaskid is this task's id; each child becomes one sender, and duplicates
				// are removed when the ids are joined.
				if ("YunzhijiaTask".equals(hiTask.getCategory())) {
					//取子任务节点
					QFilter[] filters = {new QFilter("processInstanceId",
							"=", execution.getProcessInstanceId()), new QFilter("parenttaskid", "=" ,hiTask.getId())};
					List<HistoricActivityInstanceEntity> cNode = hisActivityManager.findByQueryFilters(filters);
					for (HistoricActivityInstanceEntity i : cNode) {
						SenderInfo s = new SenderInfo(i.getAssigneeId(), i.getAssignee(), i.getTaskId());
						senders.add(s);
					}
				} else {
					currentNode = hisActivityManager.findById(execution.getCurrentActInstId());
					SenderInfo s = new SenderInfo(currentNode.getAssigneeId(), currentNode.getAssignee(),
							currentNode.getTaskId());
					senders.add(s);
				}
			}
		}
		if (!nodeTakeoutgoing) {
			// The walk starts at the current activity instance with depth 0 and an empty visited
			// list.
			senders = getSenders(senders, execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0,
					new ArrayList<>(2));
		}
		// Each id is recorded once, and only positive ids are written. Senders with ids 5, -1, 5,
		// 7 yield "5,7": the -1 enters the set but is never appended, and the second 5 is skipped.
		Set<Long> senderIdSet = new HashSet<Long>();
		StringBuilder senderIds = new StringBuilder();
		int size = senders.size();
		SenderInfo sender = null;
		for (int i = 0; i < size; i++) {
			sender = senders.get(i);
			if (!senderIdSet.contains(sender.getAssigneeId())) {
				senderIdSet.add(sender.getAssigneeId());
				if (WfUtils.isNotEmpty(sender.getAssigneeId()) && sender.getAssigneeId() > 0) {
					senderIds.append(sender.getAssigneeId()).append(',');
				}
			}
		}

		// Strips the trailing comma; when no id qualified, the result is the empty string.
		if (senderIds != null && senderIds.length() > 0) {
			senderIds.deleteCharAt(senderIds.length() - 1);
		}
		// The list stored here is the undeduplicated sender list, which getAssigneeNameFormat
		// reads back by the same key.
		if (Context.getCommandContext() != null) {
			Context.getCommandContext().addAttribute("lastAssignee", senders);
		}
		return senderIds.toString();
	}

	/**
	 * Returns a two-entry map with the keys "senderNames" and "senderNameFormats". Without a
	 * command context, senders stays empty and both values are empty LocaleStrings. If the cached
	 * list is absent, history is walked the same way parseMacro does.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,ILocaleString> getAssigneeNameFormat(ExecutionEntity execution) {
		List<SenderInfo> senders =new ArrayList<>();
		if (Context.getCommandContext() != null) {
			senders = (List<SenderInfo>)Context.getCommandContext().getAttribute("lastAssignee");
			if(senders == null) {
				senders = getSenders(new ArrayList<>(), execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0,
						new ArrayList<>(2));
			}
		}
		ILocaleString senderNames = new LocaleString();
		ILocaleString senderNameFormats = new LocaleString();

		List<ILocaleString> senderNamesList = new LinkedList<>();
		List<ILocaleString> senderNameFormatsList = new LinkedList<>();
		Map<Long,String> filter = new HashMap<Long,String>();

		if (senders.size() > 0) {
			for (int i = 0;i<senders.size(); i++) {
				SenderInfo sender = senders.get(i);
				// Deduplicates by id through the map, and senders with a null id are skipped
				// entirely.
				if(sender.getAssigneeId() != null && filter.get(sender.getAssigneeId()) == null) {
					filter.put(sender.getAssigneeId(), "TRUE");
					ILocaleString assignee = sender.getAssignee();
					senderNamesList.add(assignee);

					// The formatted name is looked up in wf_hiparticipant for this user and task,
					// restricted to ended records. When nothing matches, the plain name is still
					// kept, so the two lists can differ in length.
					QFilter[] secondFilters = { new QFilter("endtime", "is not null", null)};  // 结束时间条件固定
					DynamicObject hiparticipant = ParticipantHelper.getUserNameFormatByDynamicObject(sender.getAssigneeId(),
							sender.getTaskId(), "wf_hiparticipant","usernameformatter", secondFilters);
					if (hiparticipant != null) {
						ILocaleString assigneeFormat = hiparticipant.getLocaleString("usernameformatter");
						senderNameFormatsList.add(assigneeFormat);
					}
				}

			}

			// Each list is merged per language into one value by WfMultiLangUtils.
			senderNameFormats = WfMultiLangUtils.getFormatMergeValue(senderNameFormatsList);
			senderNames = WfMultiLangUtils.getFormatMergeValue(senderNamesList);
		}

		Map<String,ILocaleString> resultMap=new HashMap<String,ILocaleString>(2);
		resultMap.put("senderNames", senderNames);
		resultMap.put("senderNameFormats", senderNameFormats);
		return resultMap;
	}

	@Override
	public ILocaleString getAssigneeNames(ExecutionEntity execution) {
		List<SenderInfo> senders = new ArrayList<>();
		senders = getSenders(senders, execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0,
				new ArrayList<>(2));
		ILocaleString senderNames = new LocaleString();
		Map<Long,String> filter = new HashMap<Long,String>();
		//senders去重
		if (senders.size() > 0) {
			for (int i = 0;i<senders.size(); i++) {
				SenderInfo sender = senders.get(i);
				if(sender.getAssigneeId() != null && filter.get(sender.getAssigneeId()) == null) {
					filter.put(sender.getAssigneeId(), "TRUE");
					ILocaleString assignee = sender.getAssignee();
					for (String lang : assignee.keySet()) {
						String value = senderNames.get(lang);
						StringBuilder langValue = new StringBuilder(WfUtils.isNotEmpty(value) ? value : "");
						if (WfUtils.isNotEmpty(assignee.get(lang))) {
							// The comma is skipped only when i is the last index of the full list.
							// If a duplicate is skipped at the end, a trailing comma can remain:
							// ids A, B, A give "A,B," here, and the loop below trims that to
							// "A,B".
							if (i == (senders.size() - 1)) {
								langValue.append(assignee.get(lang));
							} else {
								langValue.append(assignee.get(lang)).append(",");
							}
						}
						senderNames.put(lang, langValue.toString());
					}
				}

			}
			// Removes at most one trailing comma per language left by the joining above.
			for (String lang : senderNames.keySet()) {
				String lv = senderNames.get(lang);
				if (WfUtils.isNotEmpty(lv) && lv.lastIndexOf(",") == lv.length() - 1) {
					lv = lv.substring(0, lv.length() - 1);
				}
				senderNames.put(lang, lv);
			}
		}
		return senderNames;
	}

	/**
	 * Walks backwards from currentActInstId and appends every handler it finds to the senders list
	 * it is given. The count parameter is the recursion depth and hasCounts holds the activity
	 * instance ids already visited. Deeper results are appended before the senders found at the
	 * current level.
	 */
	protected List<SenderInfo> getSenders(List<SenderInfo> senders, Long processInstanceId, Long currentActInstId,
										  int count, List<Long> hasCounts) {
		// 递归超过20层或节点已访问过时停止
		if (++count > 20 || hasCounts.contains(currentActInstId)) {
			logger.warn("计算上一个处理人错误" + "processInstanceId ：" + processInstanceId + ",currentActInstI：" + currentActInstId);
			return senders;
		}
		// Marked as visited before any lookup, so a path that loops back to this instance stops at
		// the check above.
		hasCounts.add(currentActInstId);
		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		HistoricActivityInstanceEntityManager hisActivityManager = processEngineConfiguration.getHistoricActivityInstanceEntityManager();
		HistoricActivityInstanceEntity currentNode = hisActivityManager.findById(currentActInstId);
		if (currentNode == null) {
			return senders;
		}
		// 如果currentNode为从一个节点流向另一个节点的sequenceFlow，查询前驱节点时的目标节点以currentNode自身id为准
		// 若currentNode非sequenceFlow，获取前驱节点时，目标节点id取currentNode.sourceElementId。
		Long targetId;
		if ("SequenceFlow".equals(currentNode.getActivityType())) {
			targetId = currentNode.getId();
		} else {
			targetId = currentNode.getSourceElementId();
		}
		// 获取上个节点时，查询到的节点列表
		if (currentNode.getSourceElementId() != null) {
			List<HistoricActivityInstanceEntity> lastNodes = hisActivityManager.findByTargetId(processInstanceId, targetId);
			// 没有查询到前驱节点或当前节点为汇聚节点
			if (lastNodes.isEmpty() || WfUtils.isNotEmpty(currentNode.getJoinFlag())) {
				// 如果currentNode不是sequenceFlow
				Set<Long> sourceIds = new HashSet<>();
				if (!"SequenceFlow".equals(currentNode.getActivityType())) {
					// 非汇聚节点直接取来源节点
					if (WfUtils.isEmpty(currentNode.getJoinFlag())) {
						sourceIds.add(currentNode.getSourceElementId());
					} else {
						// 按汇聚标识查询汇入的流
						List<HistoricActivityInstanceEntity> currentActinstFlows = hisActivityManager.findByProInstIdAndJoinFlag(processInstanceId, currentNode.getJoinFlag(), currentNode.getExecutionId());
						for (HistoricActivityInstanceEntity i : currentActinstFlows) {
							sourceIds.add(i.getSourceElementId());
						}
					}
					// Loads all source instances in one query; if that returns nothing, each id is
					// loaded one at a time with findById.
					QFilter sourcesIdsfilter = new QFilter("id", "in", sourceIds);
					lastNodes = hisActivityManager.findByQueryFilters(new QFilter[]{sourcesIdsfilter});
					// 批量查询无结果时逐个按id查找
					if (WfUtils.isEmptyForCollection(lastNodes)) {
						for (Long sourceId : sourceIds) {
							HistoricActivityInstanceEntity node = hisActivityManager.findById(sourceId);
							lastNodes.add(node);
						}
					}
				} else {
					// A sequence flow's predecessor is simply its source element.
					HistoricActivityInstanceEntity node = hisActivityManager.findById(currentNode.getSourceElementId());
					lastNodes.add(node);
				}
			}
			boolean isYzjAudit = false, isBillTask = false;
			List<SenderInfo> tempSenders = new ArrayList<SenderInfo>(lastNodes.size());
			for (HistoricActivityInstanceEntity lastNode : lastNodes) {
				Long assigneeId = lastNode.getAssigneeId();
				ILocaleString assignee = lastNode.getAssignee();
				// 人工任务节点
				if ("UserTask".equals(lastNode.getActivityType()) || "AuditTask".equals(lastNode.getActivityType())) {
					// A manually handled join node without an assignee ends this branch; any other
					// user or audit task without a positive assignee is passed through to its own
					// predecessors.
					boolean isManual = BpmnModelUtil.isManualHandled(lastNode.getExecutionType())
							&& WfUtils.isNotEmpty(lastNode.getJoinFlag());
					if (assigneeId != null && assigneeId > 0) {
						tempSenders.add(new SenderInfo(assigneeId, assignee,lastNode.getTaskId()));
					} else if (!isManual) {
						senders = getSenders(senders, processInstanceId, lastNode.getId(), count, hasCounts);
					}
				} else if ("SSCApprove".equals(lastNode.getActivityType())) {
					// For SSC approval, -2 counts as a real sender. A null id, zero, or any other
					// negative id continues the walk: -2 is kept, while 0 or -1 recurse.
					if(assigneeId == null || (assigneeId <=0 && assigneeId != -2)){
						senders = getSenders(senders, processInstanceId, lastNode.getId(), count, hasCounts);
					}else {
						tempSenders.add(new SenderInfo(assigneeId, assignee,lastNode.getTaskId()));
					}
				//云之家节点
				} else if ("YunzhijiaTask".equals(lastNode.getActivityType())) {
					isYzjAudit = true;
					if (assigneeId != null && assigneeId > 0) {
						tempSenders.add(new SenderInfo(assigneeId, assignee,lastNode.getTaskId()));

					}
				//单据节点
				} else if ("BillTask".equals(lastNode.getActivityType())) {
					isBillTask = true;
					if (assigneeId != null && assigneeId > 0) {
						tempSenders.add(new SenderInfo(assigneeId, assignee,lastNode.getTaskId()));
					}
				} else {
					senders = getSenders(senders, processInstanceId, lastNode.getId(), count, hasCounts);
				}
			}
			senders.addAll(tempSenders);
			// When a Yunzhijia or bill node was seen but no sender was found at this level, the
			// walk resumes from the first predecessor.
			if (isYzjAudit || isBillTask) {
				if (tempSenders != null && tempSenders.size() == 0) {
					senders = getSenders(senders, processInstanceId, lastNodes.get(0).getId(), count, hasCounts);
				}
			}
		}
		return senders;
	}
}
