/*
 * Collects the process instances linked to one user and passes each distinct instance id to the
 * subclass's suspendOrActiveProcessInstance. An instance is linked when the user started it, is a
 * participant on one of its displayed tasks, or owns a transfer entry in its task handle log. The
 * user's non-folder task center rules then get the state string from getState. Subclasses decide
 * whether instances are activated or suspended.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;

public abstract class AbstractSetProcessInstanceAndRuleStateByUserIdCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept for subclasses; this class does not read it.
	 */
	protected final ILocaleString suspendReason;

	protected final Long userId;

	public AbstractSetProcessInstanceAndRuleStateByUserIdCmd(Long userId, ILocaleString suspendReason) {
		this.userId = userId;
		this.suspendReason = suspendReason;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		List<ExecutionEntity> executions = new ArrayList<>();
		QFilter filter1 = new QFilter("startUserId", "=", userId);// 流程发起人
		QFilter filter2 = new QFilter("scope", "=", true);
		// Together with scope = true, selects only the top-level executions of instances this user
		// started.
		QFilter filter3 = new QFilter("parentId", "=", 0L);
		QFilter[] filters = { filter1, filter2, filter3 };
		executions.addAll(commandContext.getExecutionEntityManager().findByQueryFilters(filters));

		// CurrentnNodeUser
		StringBuilder currentnNodeSql = new StringBuilder(
				"SELECT t.FEXECUTIONID executionid FROM t_wf_task t INNER JOIN t_wf_participant p ON t.FID = p.FTASKID "
						+ "WHERE t.FISDISPLAY = ? AND  p.FUSERID = ?");
		// Only displayed tasks where the user is a participant count.
		Object[] params = { true, userId };// 流程当前处理人
		List<Long> executionIdsList = new ArrayList<>();

		try (DataSet ds = DB.queryDataSet("WfSetProcessInstance", DBRoute.workflow, currentnNodeSql.toString(),
				params)) {

			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				executionIdsList.add(row.getLong("executionid"));
			}
		}

		// Transfer entries in the task handle log whose owner is this user.
		StringBuilder transferSql = new StringBuilder(
				"SELECT t.FEXECUTIONID executionId FROM t_wf_taskhandlelog tl INNER JOIN t_wf_task t ON tl.FTASKID = t.FID "
						+ "WHERE tl.FTYPE =  'transfer' AND tl.FOWNERID = ").append(userId);// 流程转办人
		try (DataSet dSet = DB.queryDataSet("wfTransfer", DBRoute.workflow, transferSql.toString())) {
			Iterator<Row> iterator = dSet.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				executionIdsList.add(row.getLong("executionId"));
			}
		}
		QFilter currentnNodeUserFilter1 = new QFilter("id", "in", executionIdsList);
		QFilter[] currentnNodeUserFilters = new QFilter[] { currentnNodeUserFilter1 };
		// The same instance can arrive from several of these queries; duplicates are removed
		// below.
		executions.addAll(commandContext.getExecutionEntityManager().findByQueryFilters(currentnNodeUserFilters));

		TaskCenterRuleEntityManager taskCenterRuleEntityManager = commandContext.getTaskCenterRuleEntityManager();
		List<TaskCenterRuleEntity> ruleEntitys = taskCenterRuleEntityManager.getNoFolderTaskCenterRulesByUserId(userId);
		if (executions != null && !executions.isEmpty()) {// 1.处理流程实例
			Set<Long> procInstIds = new HashSet<>(executions.size());
			for (ExecutionEntity execution : executions) {
				Long procInstId = execution.getProcessInstanceId();
				if (WfUtils.isNotEmpty(procInstId)) {
					// Set.add returns false for an id already seen, so each instance is handled
					// once. For example, an instance the user both started and currently handles
					// is processed only once.
					if (procInstIds.add(procInstId)) {
						suspendOrActiveProcessInstance(procInstId, commandContext);

					}
				}
			}
		}
		// Rules are updated even when no instances were found.
		if (ruleEntitys != null && !ruleEntitys.isEmpty()) {//2.设置任务中心规则状态
			for (TaskCenterRuleEntity taskCenterRuleEntity : ruleEntitys) {
				taskCenterRuleEntity.setActivitstate(getState());
				taskCenterRuleEntityManager.update(taskCenterRuleEntity);
			}

		}

		return null;
	}

	/**
	 * 挂起或激活流程实例
	 * 
	 * @param processInstanceId
	 * @param commandContext
	 */
	public abstract void suspendOrActiveProcessInstance(Long processInstanceId, CommandContext commandContext);

	/**
	 * Value written into each rule's activitstate.
	 */
	public abstract String getState();
}
