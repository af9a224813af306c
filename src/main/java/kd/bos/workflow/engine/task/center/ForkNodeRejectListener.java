/*
 * Ends the other parallel branches of a fork when a process instance jumps or is rejected out of
 * one branch. markOtherBranchsEnd reads the process's fork-join models and finds the fork that
 * encloses the source node. It gathers the unfinished activity instances and active child
 * executions that lie under that fork. It then deletes their tasks, to-do messages and jobs,
 * abandons sub-processes started by call activities, and marks activity and user activity records
 * as cancelled or ended. Finally it deactivates those executions and strips the cancelled
 * activities from the process instance's current ids and names, with deleteToDoMsg and
 * isSetContains as helpers.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityUtil;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ForkNodeRejectListener implements TaskListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Values for the type argument of markOtherBranchsEnd: any type but reject clears the fork's
	 * join reject key, and reject or jump chooses the cause given when a sub-process is abandoned.
	 */
	public static final String ENTERTYPE_JUMP = "jump";
	public static final String ENTERTYPE_REJECT = "reject";
	public static final String ENTERTYPE_BOUNDARY = "boundary";
	public static final String ENTERTYPE_INSET = "inset";

	/**
	 * Takes no action on task events, so all work happens through the static methods.
	 */
	@Override
	public void notify(AgentTask entity) {

	}

	/**
	 * srcNodeId must be non-null, since it is compared with every activity id. A non-empty
	 * boundaryEnterMainNodeId replaces the source node's innermost fork as the fork whose branches
	 * are ended.
	 */
	public static void markOtherBranchsEnd(CommandContext commandContext, ExecutionEntity destExecution,
			Long proinstanceId, String srcNodeId, String destNodeId,String boundaryEnterMainNodeId,String type) {
		List<HistoricActivityInstanceEntity> willDoActInsts = new ArrayList<>();
		HistoricActivityInstanceEntityManager hisActMgr = commandContext.getHistoricActivityInstanceEntityManager();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(destExecution.getProcessDefinitionId(), proinstanceId);
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// A jump or reject between two nodes with the same fork structure stays inside one branch,
		// so nothing is ended.
		if (WfUtils.isNotEmpty(srcNodeId) && models.get(srcNodeId) != null && WfUtils.isNotEmpty(destNodeId) && models.get(destNodeId) != null
				&& models.get(srcNodeId).getForkStructure().equals(models.get(destNodeId).getForkStructure()))
			return;
		// A source node that has a boundary event ends no branches here.
		if(WfUtils.isNotEmpty(process.getBoundaryEventId(srcNodeId))) return;
		
		
		
		ExecutionEntity proinst = destExecution.getProcessInstance();
		String forkNodeId;
		if(WfUtils.isNotEmpty(boundaryEnterMainNodeId)) {
			forkNodeId = boundaryEnterMainNodeId;
		}else forkNodeId = models.get(srcNodeId).getLatestForkNode();
		// Without a fork-join model for the chosen fork there is no branch structure to match, so
		// the method stops.
		if (models.get(forkNodeId) == null)
			return;
		// The trailing $ keeps the prefix test to structures that continue past the fork's own
		// structure. For example, "F1$" matches "F1$A" but not "F12$A".
		String forkPath = models.get(forkNodeId).getForkStructure() + "$";

		List<Long> executionIds = new ArrayList<>();

		List<HistoricActivityInstanceEntity> allHisActInsts = hisActMgr.findByProcessInstanceId(proinstanceId);
		for (HistoricActivityInstanceEntity i : allHisActInsts) {
			// Only unfinished activity instances other than the source node are candidates. One
			// counts as inside the fork when its structure has the fork prefix or its pair fork is
			// this fork.
			if (i.getEndTime() != null || srcNodeId.equals(i.getActivityId()))
				continue;
			NodeForkJoinModel tm = models.get(i.getActivityId());
			if (tm != null && (tm.getForkStructure().startsWith(forkPath)||forkNodeId.equals(tm.getPairForkNodeId()))) {
				executionIds.add(i.getExecutionId());
				if(!willDoActInsts.contains(i))willDoActInsts.add(i);
			}
		}
		
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
		if(WfUtils.isNotEmpty(destNodeId))
        {
            // The destination execution's current task is appended to the comma-separated
            // CANNOTWITHDRAWTASKS variable. For example, an existing "11,12" and task 15 give
            // "11,12,15".
            String canNotWithdrawTasks = String.valueOf(destExecution.getCurrentTaskId());
            if(WfUtils.isNotEmptyString(proinst.getVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS))){
                canNotWithdrawTasks = proinst.getVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS)+","+canNotWithdrawTasks;
            }
            proinst.setVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS, canNotWithdrawTasks);
        }
		Set<String> otherBranchsActId = new HashSet<String>();
		Set<ILocaleString> otherBranchsActName = new HashSet<ILocaleString>();
		
		if(!ENTERTYPE_REJECT.equals(type)) {
		   // A cycle of 0 means the fork has no stored join reject key to remove.
		   int c = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
		   if (c>0)ForkJoinUtils.removeJoinNodeRejectKey(forkNodeId, c,proinst);
		}

		List<Long> parentTaskIds = new ArrayList<>();
		for (HistoricActivityInstanceEntity willDo : willDoActInsts) {
			String actIdt = willDo.getActivityId();
			NodeForkJoinModel m = models.get(actIdt);
			String lastFork = m.getLatestForkNode();//最内层的分支
			// An activity inside a nested fork also clears that inner fork's reject key for its
			// own entry cycle.
			if(!forkNodeId.equals(lastFork)) {
				int c = ForkJoinUtils.getEnterForkCycle(lastFork, proinst);
				if (c>0)ForkJoinUtils.removeJoinNodeRejectKey(lastFork, c,proinst);
			}
			if (WfUtils.isNotEmpty(willDo.getParentTaskId())) {
				// parentTaskIds spans all activities, so a parent task shared by several
				// activities is ended only once.
				if (!parentTaskIds.contains(willDo.getParentTaskId())) {
					parentTaskIds.add(willDo.getParentTaskId());
					// The parent task's execution id is read before the task is deleted.
					executionIds.add(commandContext.getTaskEntityManager().findById(willDo.getParentTaskId()).getExecutionId());
					commandContext.getTaskHelper().deleteTask(willDo.getParentTaskId(),
							DeleteReason.FORK_JUMPORREJECT, false);

					// Every activity instance created under the parent task in this process
					// instance is cancelled together. Their ids and names are queued for removal
					// from the process instance.
					QFilter parentf = new QFilter("parentTaskId", "=", willDo.getParentTaskId());
					QFilter procinst = new QFilter("processInstanceId", "=", willDo.getProcessInstanceId());
					List<HistoricActivityInstanceEntity> yzjActInsts = hisActMgr
							.findByQueryFilters(new QFilter[]{parentf, procinst});
					for (HistoricActivityInstanceEntity yzjActInst : yzjActInsts) {
						yzjActInst.setEndTime(WfUtils.now());
						yzjActInst.setExecutionType("cancel");
						hisActMgr.update(yzjActInst);
						executionIds.add(yzjActInst.getExecutionId());
						otherBranchsActId.add(yzjActInst.getActivityId());
						otherBranchsActName.add(yzjActInst.getActivityName());
					}

				}

			} else {

				if (willDo.getTaskId() != null) {
					// To-do messages go first because deleteToDoMsg finds the users through the
					// task's identity links.
					deleteToDoMsg(commandContext, willDo.getTaskId());
					commandContext.getTaskHelper().deleteTask(willDo.getTaskId(),
							("fork_" + "jumpOrReject"), false);
					willDo.setEndTime(WfUtils.now());
					willDo.setExecutionType("cancel");
					hisActMgr.update(willDo);
					executionIds.add(willDo.getExecutionId());
					otherBranchsActId.add(willDo.getActivityId());
					otherBranchsActName.add(willDo.getActivityName());
				} else {
					//当前节点是分支节点下的子流程则，应废弃地址信息和启动流程的死信job
					if ("CallActivity".equals(willDo.getActivityType())) {
						List<ExecutionEntity> childs = commandContext.getExecutionEntityManager().findChildExecutionsBySuperExecId(willDo.getExecutionId());
						ExecutionEntity exe = commandContext.getExecutionEntityManager().findById(willDo.getExecutionId());
						// A running sub-process is abandoned as a forced abort after the parent
						// execution is flagged with VAR_ENDOTHERBRANCH. Only the first child's
						// process instance is used, and for types other than reject and jump the
						// cause stays null.
						if (!childs.isEmpty()) {
							exe.getParent().setVariableLocal(VariableConstants.VAR_ENDOTHERBRANCH, "endOtherBranch");
							ILocaleString cause = null;
							if(ENTERTYPE_REJECT.equals(type)) {
								cause = ResManager.getLocaleString("其他分支驳回后终止","ForkNodeRejectListener_1", "bos-wf-engine");
							}else if(ENTERTYPE_JUMP.equals(type)){
								cause = ResManager.getLocaleString("其他分支跳转后终止","ForkNodeRejectListener_2", "bos-wf-engine");
							}
							Map<String, Object> param = new HashMap<>(4);
							param.put("isRestartProcess", "true");
							new AbandonProcessCmd(childs.get(0).getProcessInstanceId(), cause, VariableConstants.DYNTYPE_FORCEABORT, param).execute(commandContext);
						} else {
							// A call activity with no child execution yet only has its address and
							// start-process dead-letter jobs removed.
							ExecutionEntity superExecution = commandContext.getExecutionEntityManager().findById(willDo.getExecutionId());
							CallActivityUtil.deleteAddressAndStartProcessDeadLetterJobs(commandContext, superExecution);
						}

					}
					willDo.setEndTime(WfUtils.now());
					willDo.setExecutionType("cancel");
					hisActMgr.update(willDo);
				}

			}
			// Jobs and timer jobs tied to this activity on its execution are deleted. The process
			// variable keyed by the activity id, an underscore and NODE_REJECTTOFORKINNERANDSKIP
			// is removed.
			QFilter exeQf = new QFilter("executionId", "=", willDo.getExecutionId());
			QFilter actQf = new QFilter("elementId", "=", willDo.getActivityId());
			commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            String vk = String.format("%s_%s", actIdt, VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
            destExecution.getProcessInstance().removeVariable(vk);
		}
		
		// String forms let the checks below match String.valueOf of each child execution's id.
		List<String> exeStrIds = new ArrayList<>(executionIds.size());
		for(Long exeId : executionIds)
		{
			exeStrIds.add(String.valueOf(exeId));
		}
		List<ExecutionEntity> es = executionMgr.findChildExecutionsByProcessInstanceId(proinstanceId);
		for(ExecutionEntity e : es) {//补充收集分支内仍处于活动状态的子线程
			// Active non-scope executions that sit on a node inside the fork but had no open
			// activity instance are added by the same prefix test; the source node's execution
			// keeps running.
			if(!e.isScope() && e.isActive() && !exeStrIds.contains(String.valueOf(e.getId()))) {
				FlowElement ele = e.getCurrentFlowElement();
				if(ele != null && !ele.getId().equals(srcNodeId)) {
					NodeForkJoinModel model = models.get(ele.getId());
					if(model != null && (model.getForkStructure().startsWith(forkPath)||forkNodeId.equals(model.getPairForkNodeId()))) {
						exeStrIds.add(String.valueOf(e.getId()));
						executionIds.add(e.getId());
					}
				}
			}
		}
		for(ExecutionEntity e : es) {//再一次将子线程结束
			if(exeStrIds.contains(String.valueOf(e.getId()))) {
				// Collected executions are kept but made inactive, tagged with unActiveType so the
				// cause stays visible.
				e.setActive(false);
				e.setVariableLocal("unActiveType", "forkJumpOrReject");
				executionMgr.update(e);
			}
		}

		// Pending async continuation and async to-do jobs of all collected executions are removed
		// from the job, timer and suspended job stores.
		QFilter jtFilter = new QFilter("jobHandlerType", "in", new String[]{"async-continuation","multi-async-continuation","async-todo"});
		QFilter executionFilter = new QFilter("executionId", "in", executionIds);
		commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{executionFilter, jtFilter});
		commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{executionFilter, jtFilter});
		commandContext.getSuspendedJobEntityManager().deleteByFilters(new QFilter[]{executionFilter, jtFilter});


		// Open user activity records of those executions in this process instance are closed with
		// end type forkJumpOrReject.
		QFilter pFilter = new QFilter("currentExecutionId", "in", executionIds);
		QFilter ef = new QFilter("proInstId", "=", proinstanceId);
		QFilter endTimeF = new QFilter("endTime", "is null", null);
		List<HiUserActInstEntity> hiUserInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter[]{pFilter,
				ef, endTimeF});
		for (HiUserActInstEntity i : hiUserInsts) {
			i.setEndTime(WfUtils.now());
			i.setEndType("forkJumpOrReject");
			commandContext.getHiUserActInstEntityManager().update(i);
		}
		//清脏数据
		String allActIds = proinst.getActivityId();
		// The comma-separated current ids are rebuilt without the cancelled ones, e.g. "A,B,C"
		// with B cancelled becomes "A,C". A single id, or a list from which every id is removed,
		// leaves the value unchanged.
		if(allActIds.contains(","))
		{
			String newIds = "";
			StringBuilder sb = new StringBuilder();
			for(String s : allActIds.split(","))
			{
				if(!otherBranchsActId.contains(s))
				{
					newIds = sb.append(s).append(',').toString();
				}
			}
			if(newIds.endsWith(","))
			{
				newIds = newIds.substring(0, newIds.length() -1);
				proinst.setActivityId(newIds);
			}
		}
		ILocaleString allActNames = proinst.getActivityName();
		ILocaleString newNames = new LocaleString();
		// Names are rebuilt per locale, and each part is dropped when isSetContains finds it among
		// the cancelled names in that language.
		for(String key : allActNames.keySet())
		{
			String localeActNames = allActNames.get(key);
			if(localeActNames.contains(StandardTips.getComma()))
			{
				String localeNewNames = "";
				StringBuilder sb = new StringBuilder();
				for(String s : localeActNames.split(StandardTips.getComma()))
				{
					if(!isSetContains(otherBranchsActName, key, s))
						localeNewNames = sb.append(s).append(StandardTips.getComma()).toString();
				}
				if(localeNewNames.endsWith(StandardTips.getComma()))
				{
					localeNewNames = localeNewNames.substring(0, localeNewNames.length() -1);
				}
				newNames.put(key, localeNewNames);
			}
		}
		proinst.setActivityName(newNames);
		// The process instance is written once, carrying both rebuilt fields.
		executionMgr.update(proinst);
	}

	/**
	 * Returns true when any name in the set has, for the given language, a value equal to value; a
	 * missing translation never matches.
	 */
	private static boolean isSetContains(Set<ILocaleString> set, String lang, String value)
	{
		for(ILocaleString element : set){
			String val = element.get(lang);
			if(val != null && val.equals(value)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除任务的待办消息
	 */
	public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
		// An empty task id means there are no to-do messages to remove.
		if (WfUtils.isEmpty(taskId))
			return;
			List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
					.findIdentityLinksByTaskId(taskId);
			List<Long> userIds = new ArrayList<>(identityLinks.size());
			for(IdentityLinkEntity iden : identityLinks)
			{
				userIds.add(iden.getUserId());
			}
			// The message service is called only when the task has at least one linked user.
			if(!userIds.isEmpty())
				commandContext.getMessageService().deleteToDo(taskId, userIds);
	}

}
