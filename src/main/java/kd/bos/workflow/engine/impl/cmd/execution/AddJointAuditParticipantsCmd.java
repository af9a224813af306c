/*
 * Adds more approvers to the running joint-audit (YunzhijiaTask) task of a business object at a
 * given node. execute checks the arguments, takes the first task found for the business key and
 * node, makes sure both its category and its flow element are a YunzhijiaTask, and then hands off
 * to the sequential or the parallel helper according to the element's multi-instance behavior.
 * Both helpers read the comma-separated teamMembers task variable and drop requested users who are
 * already in it. They pass the rest through WfUtils.filterEnableUsers, rewrite teamMembers and the
 * two name variables, and ask the behavior to add instances for the new users. Progress is written
 * to RunTimeLog as nested blocks, opened in execute and again in each helper.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Command run inside the engine's command context; it returns nothing and reports every rejection
 * by throwing.
 */
public class AddJointAuditParticipantsCmd implements Command<Void> {

	private String businesskey;
	private String nodeId;
	/**
	 * User ids to add. The helpers remove entries from this list in place and may replace the
	 * field with the filtered list, so the list passed in by the caller can change.
	 */
	private List<Long> participants;
	/**
	 * Optional extras that may be null: appointUserId sets the insertion point for sequential
	 * nodes, and the presence of the Revovery key turns on recovery for parallel nodes.
	 */
	private Map<String, String> variables;

	public AddJointAuditParticipantsCmd(String businesskey, String nodeId, List<Long> participants,
			Map<String, String> variables) {
		this.businesskey = businesskey;
		this.nodeId = nodeId;
		this.participants = participants;
		this.variables = variables;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		// Rejects an empty business key or node id, and a null or empty participant list, before
		// any lookup is made.
		if (WfUtils.isEmpty(this.businesskey) || WfUtils.isEmpty(this.nodeId) || this.participants == null
				|| this.participants.isEmpty()) {
			throw new KDException("invalid parameters.");
		}

		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businesskey,
				nodeId);

		// No task found means the node is not a current node of the flow for that business key.
		if (tasks == null || tasks.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("节点必须是当前节点。", "AddJointAuditParticipantsCmd_0",
					"bos-wf-engine", new Object[0]));
		}

		// Only the first returned task is used for the checks and for the variable updates below.
		TaskEntity task = tasks.get(0);
		if (!BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory())) {
			throw new KDBizException(ResManager.loadKDString("节点类型必须是会审节点。", "AddJointAuditParticipantsCmd_1",
					"bos-wf-engine", new Object[0]));
		}

		// The category check is not enough on its own: the element resolved from the process
		// definition must also be a YunzhijiaTask, or the else branch throws.
		FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
				task.getProcessInstanceId(), this.nodeId);
		if (elem instanceof YunzhijiaTask) {
			RunTimeLog.get().init(SceneType.YUNZHIJIEPARTICIPANTADDBYJOGGLE, LogClassType.PARTICIPANT_LOG_BLOCK);
			Object behavior = ((YunzhijiaTask) elem).getBehavior();
			RunTimeLog.get()
					.createBlock(String.format(ParticipantParseProcess.ADDPARTICIPANT_1.getDesc(), task.getName()));
			// A behavior of neither kind adds nobody, but the log block is still closed and the
			// log ended for the task.
			if (behavior instanceof ParallelMultiInstanceBehavior) {
				this.addJointAuditParticipantsForParallel(commandContext, task, behavior);
			} else if (behavior instanceof SequentialMultiInstanceBehavior) {
				this.addJointAuditParticipantsForSequential(commandContext, task, behavior);
			}
			RunTimeLog.get().endBlock();
			RunTimeLog.get().end(task);
		} else {
			throw new KDBizException(
					ResManager.loadKDString("节点不支持或者不是人工处理类节点！", "AddJointAuditParticipantsCmd_3", "bos-wf-engine", new Object[0]));
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private void addJointAuditParticipantsForSequential(CommandContext commandContext, TaskEntity task,
			Object behavior) {
		// Without an execution there is nothing to add instances to, so the method changes nothing
		// and opens no log block of its own.
		if (task.getExecution() == null) {
			return;
		}

		// 待审核人
		String ids = (String) task.getVariableLocal("teamMembers");
		// 串行，若设置了appointUserId，新增人员插入到该人之后
		List<Long> userIds = new ArrayList<Long>();
		// teamMembers holds the whole ordered approval sequence. It is kept in a list because the
		// insertion below depends on that order.
		userIds.addAll(WfUtils.stringToCollection(ids, ","));
		RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.ADDPARTICIPANT_2.getDesc(),
				RunTimeLog.get().collectAndSubstitution((List<Long>) WfUtils.stringToCollection(ids, ","), "user")));
		String appointUserId = this.variables != null ? this.variables.get("appointUserId")
				: null;
		// 0 means no anchor. It is only compared when appointUserId is non-empty, which is also
		// when Long.parseLong can fail on a non-numeric value.
		long targeAppointUserId = WfUtils.isEmpty(appointUserId) ? 0 : Long.parseLong(appointUserId);
		int loopCounter = 0;
		// loopCounter is the position of the approver now handling the task; every position below
		// it has already approved.
		if (task.getExecution().getVariable("loopCounter") != null) {
			loopCounter = (Integer) task.getExecution()
					.getVariable("loopCounter");
		}
		// With teamMembers 11,22,33 and loopCounter 1, anchor 22 is at index 1 and is accepted,
		// anchor 11 at index 0 is rejected as already approved, and anchor 99 is rejected as not a
		// member.
		if (WfUtils.isNotEmpty(appointUserId)) {
			if (!userIds.contains(targeAppointUserId)) {
				throw new KDBizException(ResManager.loadKDString("指定的人员不是会审节点参与人，是否确认？", "AddJointAuditParticipantsCmd_4",
						"bos-wf-engine", new Object[0]));
			}
			int userIndex = userIds.indexOf(targeAppointUserId);
			if (userIndex < loopCounter) {
				throw new KDBizException(ResManager.loadKDString("已经完成审批的人员不能作为参照人员，请重新设置",
						"AddJointAuditParticipantsCmd_5", "bos-wf-engine", new Object[0]));
			}
		}
		RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.ADDPARTICIPANT_4.getDesc(), RunTimeLog.get().collectAndSubstitution(this.participants, "user")));
		// Requested users already in the sequence are dropped so that no one appears twice.
		Iterator<Long> iter = participants.iterator();
		while (iter.hasNext()) {
			if (userIds.contains(iter.next())) {
				iter.remove();
			}
		}
		if (participants != null && !participants.isEmpty()) {
			// Disabled users are filtered out, and the field now refers to the filtered list that
			// later logging and addInstances use.
			participants = WfUtils.filterEnableUsers(participants);
		}
		RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.ADDPARTICIPANT_5.getDesc(), RunTimeLog.get().collectAndSubstitution(this.participants, "user")));
		if (participants != null && !participants.isEmpty()) {
			// With sequence 11,22,33, anchor 22 and new users 44,55, the rebuilt order is
			// 11,22,44,55,33. Without an anchor the new users are appended: 11,22,33,44,55.
			if (WfUtils.isNotEmpty(appointUserId)) {
				List<Long> transitionUserIds = new ArrayList<Long>(userIds.size() + participants.size());
				for (int i = 0; i < userIds.size(); i++) {
					if (userIds.get(i).equals(targeAppointUserId)) {
						transitionUserIds.add(userIds.get(i));
						transitionUserIds.addAll(participants);
					} else {
						transitionUserIds.add(userIds.get(i));
					}
				}
				userIds.clear();
				userIds.addAll(transitionUserIds);
			} else {
				userIds.addAll(participants);
			}
			// Names are rebuilt from the whole updated sequence, not just the new users. Each name
			// variable is written only when the lookup is non-empty, so an empty result keeps the
			// earlier value.
			ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper()
					.getParticipantName(userIds);
			ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
			// teamMembers is rewritten before the behavior adds instances for the new users.
			task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
			if (WfUtils.isNotEmpty(participantName)) {
				task.setVariableLocal("teamMemberNames",
						SerializationUtils.toJsonString(participantName));
			}
			if (WfUtils.isNotEmpty(participantNameFormater)) {
				task.setVariableLocal("teamMemberNamesFormat",
						SerializationUtils.toJsonString(participantNameFormater));
			}
			((SequentialMultiInstanceBehavior) behavior).addInstances(task.getExecution(), participants);
		}
		// Closes the helper's block with the users actually added, which may be none.
		RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.ADDPARTICIPANT_6.getDesc(), RunTimeLog.get().collectAndSubstitution(this.participants, "user")));
	}

	@SuppressWarnings("unchecked")
	private void addJointAuditParticipantsForParallel(CommandContext commandContext, TaskEntity task,
			Object behavior) {
		if (task.getExecution() == null) {
			return;
		}

		// 待审核人
		String ids = (String) task.getVariableLocal("teamMembers");
		// A HashSet is used because parallel approvers have no order. The rewritten teamMembers
		// follows the set's iteration order, not the stored order.
		Set<Long> userIds = new HashSet<Long>();
		userIds.addAll(WfUtils.stringToCollection(ids, ","));
		RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.ADDPARTICIPANT_2.getDesc(),
				RunTimeLog.get().collectAndSubstitution((List<Long>) WfUtils.stringToCollection(ids, ","), "user")));
		List<HistoricTaskInstanceEntity> approvedExcecution = new ArrayList<HistoricTaskInstanceEntity>(
				userIds.size());
		// Recovery is turned on by the mere presence of the Revovery key, whatever its value.
		boolean recovery = this.variables != null && this.variables.get("Revovery") != null;
		RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.ADDPARTICIPANT_4.getDesc(), RunTimeLog.get().collectAndSubstitution(this.participants, "user")));
		List<Long> notApprovalUser = new ArrayList<Long>();
		if (recovery) {
			// In recovery mode, requested users who already approved under this task are taken out
			// of participants and kept with their history records. They are then recreated as
			// approved through recoverInstances after the new instances are added, not as fresh
			// pending approvers.
			List<HistoricTaskInstanceEntity> approvedTasks = commandContext
					.getHistoricTaskInstanceEntityManager().findApprovedTaskByParentTaskId(task.getProcessInstanceId(),
							task.getId());
			if (approvedTasks != null && !approvedTasks.isEmpty()) {
				for (HistoricTaskInstanceEntity entity : approvedTasks) {
					// 已审人员不参与加签，记录下来，加签后再补回
					if (this.participants.contains(entity.getAssigneeId())) {
						notApprovalUser.add(entity.getAssigneeId());
						approvedExcecution.add(entity);
						this.participants.remove(entity.getAssigneeId());
					}
				}
			}
		}

		if (notApprovalUser.size() > 0) {
			RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.ADDPARTICIPANT_7.getDesc(), RunTimeLog.get().collectAndSubstitution(notApprovalUser, "user")));
		}

		// Requested users who are already parallel approvers are dropped.
		Iterator<Long> iter = participants.iterator();
		while (iter.hasNext()) {
			if (userIds.contains(iter.next())) {
				iter.remove();
			}
		}
		// When nothing is left to add, the log shows the NULL placeholder in place of a user list.
		RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.ADDPARTICIPANT_5.getDesc(), (participants != null && participants.size() != 0) ? RunTimeLog.get().collectAndSubstitution(this.participants, "user") : ParticipantParseProcess.NULL.getDesc()));
		// The users are filtered first and anything is written only if some enabled user remains;
		// otherwise teamMembers and the name variables stay unchanged.
		if (!this.participants.isEmpty()) {
			participants = WfUtils.filterEnableUsers(participants);
			if (!participants.isEmpty()) {
				userIds.addAll(participants);
				task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
				// getParticipantName takes a list, so the set is copied into one.
				List<Long> t = new ArrayList<Long>(userIds);
				ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper()
						.getParticipantName(t);
				if (WfUtils.isNotEmpty(participantName)) {
					task.setVariableLocal("teamMemberNames",
							SerializationUtils.toJsonString(participantName));
				}
				ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
				if (WfUtils.isNotEmpty(participantNameFormater)) {
					task.setVariableLocal("teamMemberNamesFormat",
							SerializationUtils.toJsonString(participantNameFormater));
				}
				((ParallelMultiInstanceBehavior) behavior).addInstances(task.getExecution(), participants);
			}
		}
		// Recovery runs after this block is closed, even when no new user was added, as long as
		// some approved users were set aside.
		RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.ADDPARTICIPANT_6.getDesc(), (participants != null && participants.size() != 0) ? RunTimeLog.get().collectAndSubstitution(this.participants, "user") : ParticipantParseProcess.NULL.getDesc()));
		/*上述加签完成</br>
		 下来需要补偿刚刚撤回的人员，建立Execution，并设置已审；*/
		if (recovery && !approvedExcecution.isEmpty()) {
			((ParallelMultiInstanceBehavior) behavior).recoverInstances(approvedExcecution, variables);
		}

	}

}
