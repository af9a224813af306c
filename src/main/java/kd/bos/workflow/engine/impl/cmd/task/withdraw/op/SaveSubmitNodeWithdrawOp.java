/*
 * Performs a strong-control withdrawal back to the process's first user task. withdraw builds
 * copies of the given user-activity records; each copy is rewritten to point at the first user
 * task found in its path and gets a new id. It hands the copies and that task's historic task to
 * BackPreTaskWithdrawOp. It then moves the original records onto the first user task with an empty
 * path and end type strongControlWithdraw. Finally it sets the last-user-deal-node variable, in
 * both runtime and history, to the strong-control start value. The copies are built while the
 * originals are still unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 强管控撤回到第一个人工节点 <br>
 * 1.恢复发起节点当前节点任务数据 <br>
 * {@link BackPreTaskWithdrawOp}<br>
 * 2.恢复发起节点当前节点任务用户数据 <br>
 * 
 */

public class SaveSubmitNodeWithdrawOp implements IWithdrawOp {
	protected static Log logger = LogFactory.getLog(SaveSubmitNodeWithdrawOp.class);

	private List<HiUserActInstEntity> userActInsts;
	private Long procInstId;
	private WithdrawContext withdrawContext;

	public SaveSubmitNodeWithdrawOp(Long procInstId, List<HiUserActInstEntity> userActInsts,
			WithdrawContext withdrawContext) {
		this.userActInsts = userActInsts;
		this.procInstId = procInstId;
		this.withdrawContext = withdrawContext;
	}

	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		List<HiUserActInstEntity> buildUserActInsts = buildFirstUserTaskUserInsts();
		logger.debug(String.format("执行强管控撤回%s", WfUtils.listToString(buildUserActInsts, ",")));
		// The first copy's last-node activity instance stands for all copies, and get(0) assumes
		// at least one user record was passed in.
		HistoricActivityInstanceEntity userTaskActInst = commandContext
				.getHistoricActivityInstanceEntityManager().findById(buildUserActInsts.get(0).getLastNodeActinstId());
		HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager()
				.findById(userTaskActInst.getTaskId());
		// BackPreTaskWithdrawOp restores the first user task from the copies; its return value is
		// not used.
		new BackPreTaskWithdrawOp(procInstId, hiTask, buildUserActInsts, withdrawContext).withdraw(commandContext);
		recoverHiUserActInsts(commandContext, userTaskActInst);
		recoverVars(commandContext, hiTask);

		return null;
	}

	/**
	 * The same three filters (process instance, the task's execution, variable name) apply to both
	 * the runtime and history variable tables, so same-named variables on other executions keep
	 * their values.
	 */
	private void recoverVars(CommandContext commandContext, HistoricTaskInstanceEntity hiTask) {
		QFilter varExecutionFilter = new QFilter("executionId", "=", hiTask.getExecutionId());
		QFilter varProcFilter = new QFilter("processInstanceId", "=", procInstId);
		QFilter varNameFilter = new QFilter("name", "=", VariableConstants.LASTUSERDEALNODE);
		QFilter[] filters = new QFilter[] { varProcFilter, varExecutionFilter, varNameFilter };
		VariableInstanceEntityManager variableMgr = commandContext.getVariableInstanceEntityManager();
		List<VariableInstanceEntity> vars = variableMgr.findByQueryFilters(filters);
		for (VariableInstanceEntity var : vars) {
			var.setTextValue(VariableConstants.STARTSTRONGCONTROL);
			variableMgr.update(var);
		}

		HistoricVariableInstanceEntityManager historicVarManager = commandContext
				.getHistoricVariableInstanceEntityManager();
		List<HistoricVariableInstanceEntity> hiVars = historicVarManager.findByQueryFilters(filters);
		for (HistoricVariableInstanceEntity var : hiVars) {
			var.setTextValue(VariableConstants.STARTSTRONGCONTROL);
			historicVarManager.update(var);
		}

	}

	/**
	 * For each record, scans its deserialized path for the first entry whose node id equals the
	 * first user task's id. The copy takes that entry's activity instance and node id as its last
	 * node, drops only that entry from the path, and gets a fresh wf_hiuseractinst id. Example: a
	 * path [A, first, B] becomes [A, B], and a path holding only the first task becomes "". A
	 * record with an empty path, or without that node, yields no copy.
	 */
	private List<HiUserActInstEntity> buildFirstUserTaskUserInsts() {
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
		UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
		// A process with no user task cannot be withdrawn this way, and the error is raised before
		// any record is built.
		if (firstUserTask == null) {// 没有第一个节点
			throw new KDException(WFErrorCode.canNotWithdraw(),
					new Object[] { ResManager.loadKDString("没有第一个人工节点，不能强管控撤回", "SaveSubmitNodeWithdrawOp_0",
							"bos-wf-engine", new Object[0]) });
		}
		String firstUserNodeId = firstUserTask.getId();

		List<HiUserActInstEntity> buildFirstUserTaskUserActInsts = new ArrayList<>();
		ORM orm = ORM.create();
		for (HiUserActInstEntity userActInst : userActInsts) {
			HiUserActInstEntity copyUserActInst = copy(userActInst);
			String pathJsonStr = copyUserActInst.getPathJson();
			if (WfUtils.isNotEmpty(pathJsonStr)) {
				List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(pathJsonStr, PathJson.class);
				Iterator<PathJson> iter = pathJsons.iterator();
				while (iter.hasNext()) {
					PathJson pathJson = iter.next();
					if (firstUserNodeId.equals(pathJson.getNodeId())) {
						Long userTaskActInstId = pathJson.getActInstId();
						copyUserActInst.setLastNodeActinstId(userTaskActInstId);
						copyUserActInst.setLastUserNodeActId(pathJson.getNodeId());
						iter.remove();// 删除pathJson
						if (pathJsons.isEmpty()) {
							copyUserActInst.setPathJson("");
						} else {
							copyUserActInst.setPathJson(SerializationUtils.toJsonString(pathJsons));
						}
						Long id = orm.genLongId("wf_hiuseractinst"); // 新的主键ID
						copyUserActInst.setId(id);
						buildFirstUserTaskUserActInsts.add(copyUserActInst);
						break;
					}
				}

			}
		}
		// 存在路径中没有第一个人工节点的用户，不能撤回
		if (buildFirstUserTaskUserActInsts.size() != userActInsts.size()) {
			// A single record whose path lacks the first user task makes the counts differ and
			// aborts the whole withdrawal instead of skipping that record.
			throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString(
					"当前流程设置了保留流程实例且已经在第一个人工节点。", "SaveSubmitNodeWithdrawOp_1", "bos-wf-engine", new Object[0]) });
		}
		return buildFirstUserTaskUserActInsts;
	}

	private HiUserActInstEntity copy(HiUserActInstEntity userActInst) {
		// The copy's id is overwritten by the caller. The current execution id is taken from the
		// source's execution id, and localized node names are reduced to their current-locale
		// strings.
		HiUserActInstEntity newUserInst = Context.getCommandContext().getHiUserActInstEntityManager().create();
		newUserInst.setBusinesskey(userActInst.getBusinesskey());
		newUserInst.setCurrentActId(userActInst.getCurrentActId());
		newUserInst.setCurrentActinstId(userActInst.getCurrentActinstId());
		newUserInst.setCurrentExecutionId(userActInst.getExecutionId());
		newUserInst.setCurrentNodeName(userActInst.getCurrentNodeName().getLocaleValue());
		newUserInst.setExecutionId(userActInst.getExecutionId());
		newUserInst.setJoinFlag(userActInst.getJoinFlag());
		newUserInst.setLastNodeActinstId(userActInst.getLastNodeActinstId());
		newUserInst.setLastNodeCid(userActInst.getLastNodeCid());
		newUserInst.setLastNodeName(userActInst.getLastNodeName().getLocaleValue());
		newUserInst.setLastUserNodeActId(userActInst.getLastUserNodeActId());
		newUserInst.setPathJson(userActInst.getPathJson());
		newUserInst.setProinstId(userActInst.getProinstId());
		newUserInst.setTaskId(userActInst.getTaskId());
		return newUserInst;
	}

	/**
	 * Uses the activity instance loaded before BackPreTaskWithdrawOp ran, and rewrites each
	 * original record to that instance's activity, execution and name, with an empty path.
	 */
	private void recoverHiUserActInsts(CommandContext commandContext, HistoricActivityInstanceEntity userTaskActInst) {
		logger.debug("回复hiuser，设置endtype为strongControlWithdraw");
		HiUserActInstEntityManager userActInstMgr = commandContext.getHiUserActInstEntityManager();
		for (HiUserActInstEntity userActInst : userActInsts) {
			userActInst.setCurrentActId(userTaskActInst.getActivityId());
			userActInst.setCurrentActinstId(userTaskActInst.getId());
			userActInst.setExecutionId(userTaskActInst.getExecutionId());
			userActInst.setCurrentNodeName(userTaskActInst.getActivityName().getLocaleValue());
			userActInst.setPathJson("");
			userActInst.setEndType("strongControlWithdraw");
			userActInstMgr.update(userActInst);
		}
	}
}
