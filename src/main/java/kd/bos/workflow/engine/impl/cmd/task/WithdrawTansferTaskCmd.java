/*
 * Undoes a transfer of a workflow task and gives it back to the user who passed it on. execute
 * runs withdrawTansfer on the task and, for a composite task, on each composed task of that user.
 * It then recovers delegation, resets the displayed assignee, gathers compensation data and may
 * fire a business event. withdrawTansfer deletes the handle logs from the user's transfer onward,
 * moves the receiver's participant rows back to the user, swaps the to-dos and registers a task
 * listener that runs when the command context closes. The two methods share eventMap: each
 * withdrawTansfer call fills it, and execute serializes it last.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFTaskException;

public class WithdrawTansferTaskCmd implements Command<Void> {
	private Long taskId;
	private Long ownerId;
	/**
	 * Holds the business-event payload. Each withdrawTansfer call overwrites the same keys, so
	 * with composed tasks the event carries the values of the last task processed.
	 */
	private Map<String, Object> eventMap = new HashMap<String, Object>();

	public WithdrawTansferTaskCmd(Long taskId, Long ownerId) {
		this.taskId = taskId;
		this.ownerId=ownerId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		try {
			// The main task is withdrawn first. Its composed tasks are then looked up for this
			// same owner only, and each gets the full withdrawal in turn.
			withdrawTansfer(commandContext, taskId,ownerId);

			if (TaskHelper.isComposeTask(taskId)) {
				List<Long> composedTaskIds = commandContext.getTaskEntityManager()
						.findComposedTaskIdsByCompositeTaskIdAndUserId(taskId,ownerId);
				for(Long composedTaskId:composedTaskIds) {
					withdrawTansfer(commandContext, composedTaskId,ownerId);
				}
			}
			//判断是不是被委托人节点,是的话恢复任务
			QFilter qFilter1 = new QFilter("taskid", "=", taskId);
			// Keeps only links with no delegate id. If the withdrawing user holds one of them on
			// this task, the task's delegation is recovered.
			QFilter qFilter2 = new QFilter("delegateid", "=", 0L);
			QFilter[] qFilters = { qFilter1, qFilter2 };
			List<IdentityLinkEntity> identityLinkEntitys = commandContext.getIdentityLinkEntityManager()
					.findByQueryFilters(qFilters);

			List<Long> participantIds  = new ArrayList<Long>(identityLinkEntitys.size());
			for(IdentityLinkEntity identityLinkEntity:identityLinkEntitys) {
				participantIds.add(identityLinkEntity.getUserId());
			}
			if(participantIds.contains(ownerId)) {
				TaskDelegateUtil.recoverTaskDelegate(commandContext, taskId,Boolean.TRUE,"recoverTransferTask");
			}
			//重置办理人名称
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			// A task without an execution skips the present-assignee refresh.
			if(task.getExecution()!=null) {
				BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(),null);
			}

			// 异步批处理补偿所需的任务
			TaskHelper taskHelper = Context.getCommandContext().getTaskHelper();
			taskHelper.gatherAsyncCompensationData(task, QuantitySummary.PLUS);

			// The business event is sent only when the engine configuration enables it, and it
			// uses the payload left by the last withdrawTansfer call.
			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				// 因撤回转交触发的业务事件
				new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAW_TRANSFER_EVENT.getCode(),
						SerializationUtils.toJsonString(eventMap)).execute(commandContext);
			}

			return null;
		}catch(Exception e) {
			// Any failure becomes one WFTaskException that keeps the original cause. This includes
			// an empty participant lookup or an unparsable user id in the helpers. Its localized
			// message is built around the configured transfer name.
			ErrorCode errorCode = new ErrorCode("bos.wf.WithdrawTansferTask",
					String.format(ResManager.loadKDString("“%s”撤回失败。", "WithdrawTansferTaskCmd_1", "bos-wf-engine", new Object[0]),WfConfigurationUtil.getTransferName()));
			WFTaskException taskExp = new WFTaskException(e, errorCode, e.getMessage());
			throw taskExp;
		}
	}

	private void withdrawTansfer(CommandContext commandContext, Long taskId,Long ownerId) {

		// The log is written before any data changes, and once per task, so a composite withdrawal
		// records one entry for each task it touches.
		saveOperationLog(commandContext, taskId);

		Long transferId = null;
		List<Long> deleteTaskHandleLogIds = new ArrayList<>();
		Boolean isFindRecord = false;
		String[] types = { "transfer" };
		List<TaskHandleLogEntity> entities = commandContext.getTaskHandleLogEntityManager()
				.getTaskHandleLogs(taskId, "createDate", types);
		int entitiesSize = entities.size();
		if (0 != entitiesSize) {
			for (TaskHandleLogEntity entity : entities) {
				// Deletion starts at the first log owned by the withdrawer and takes every log
				// after it. For example, with logs owned by A, B and C in that order, a withdrawal
				// by B marks the second and third logs, and A's log stays.
				if(!isFindRecord && ownerId.equals(entity.getOwnerId())){
					isFindRecord = true;
				}
				if(isFindRecord){
					deleteTaskHandleLogIds.add(entity.getId());
				}
			}
			// transferId is the assignee of the last log returned, whoever the withdrawer is. With
			// no logs it stays null, and the filters below then compare against null.
			transferId = entities.get(entitiesSize - 1).getAssigneeid(); // 取最后的
		}
		// 将转交参与人删除
		QFilter q1 = new QFilter("type", "=", "coordinate");
		QFilter q2 = new QFilter("taskid", "=", taskId);
		QFilter q3 = new QFilter("ownerid", "=", transferId);
		// Removes the receiver's coordinate participant rows in both the runtime table and the
		// history table.
		DeleteServiceHelper.delete("wf_participant", new QFilter[] { q1, q2, q3 });
		//删除历史参与人表
		QFilter q11 = new QFilter("type", "=", "coordinate");
		QFilter q12 = new QFilter("taskid", "=", taskId);
		QFilter q13 = new QFilter("ownerid", "=", transferId);
		DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[] { q12, q13 ,q11});
		// 根据taskId,userid,type删除WfRuleTaskRelation
		commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId,
				"coordinate", String.valueOf(ownerId));

		// 添加还原的办理人动态格式化字段
		QFilter ownerFormatFilter2 = new QFilter("ownerid", "=", ownerId);
		QFilter[] ownerFormatFilters = { q2, ownerFormatFilter2 };
		// The withdrawer's name format is read before the deletion below, because the withdrawer's
		// own transfer log is among the logs that get deleted.
		List<TaskHandleLogEntity> taskHandleLogEntity = commandContext.getTaskHandleLogEntityManager()
				.findByQueryFilters(ownerFormatFilters);
		ILocaleString ownerFormat = new LocaleString();
		if (taskHandleLogEntity != null && !taskHandleLogEntity.isEmpty()) {
			ownerFormat = taskHandleLogEntity.get(0).getOwnerFormat();
		}

		// 删除从转交开始操作日志表
		commandContext.getTaskHandleLogEntityManager().deleteEntitiesByTaskHandleLogIds(deleteTaskHandleLogIds);

		// 获取转交后的参与人, 还原为原办理人
		String participantType = "participant";
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(
				taskId, transferId, participantType);
		// get(0) throws when the receiver has no participant link, and execute turns that into
		// WFTaskException. The receiver's link is reused and rewritten rather than replaced.
		IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);
		// The owner id is cleared when it is absent, not positive or equal to the withdrawer. A
		// different positive owner id is kept on the link.
		if (ownerId == null || identityLinkEntity.getOwnerId() == null
				|| identityLinkEntity.getOwnerId() <= 0L
				|| identityLinkEntity.getOwnerId().longValue() == ownerId.longValue()) {
			identityLinkEntity.setOwnerId(0L);
		}
		identityLinkEntity.setTransferOpinion(new LocaleString(""));//清空转交意见
		identityLinkEntity.setUserId(ownerId);
		identityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
		identityLinkEntity.setUserNameFormatter(ownerFormat);
		identityLinkEntity.setReadTime(null);//清理上次转交的追踪内容
		// Only the runtime link gets a fresh create date. The historic copy below keeps its
		// original one.
		identityLinkEntity.setCreateDate(WfUtils.now());
		identityLinkEntity.setPriority(0);//清理优先级
		identityLinkEntityManager.update(identityLinkEntity);

		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager
				.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transferId, participantType);
		HistoricIdentityLinkEntity historicIdentityLinkEntity = entity.get(0);
		if (ownerId == null || historicIdentityLinkEntity.getOwnerId() == null
				|| historicIdentityLinkEntity.getOwnerId() <= 0L
				|| historicIdentityLinkEntity.getOwnerId().longValue() == ownerId.longValue()) {
			historicIdentityLinkEntity.setOwnerId(0L);
		}
		historicIdentityLinkEntity.setTransferOpinion(new LocaleString(""));//清空转交意见
		historicIdentityLinkEntity.setUserId(ownerId);
		historicIdentityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
		historicIdentityLinkEntity.setUserNameFormatter(ownerFormat);
		historicIdentityLinkEntity.setReadTime(null);//清理上次转交的追踪内容
		historicIdentityLinkEntity.setPriority(0);//清理优先级
		historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

		//转交到委托人节点,委托人转交,委托人撤回. 撤回后需要更新委托人的trustName
		QFilter owerQFilter1 = new QFilter("taskid", "=", taskId);
		// This filter is built from the owner id after the reset above, so it matches owner 0
		// whenever that reset happened.
		QFilter owerQFilter2 = new QFilter("userid", "=", identityLinkEntity.getOwnerId());
		QFilter[] owerQFilters = {owerQFilter1,owerQFilter2};
		// This runs only when the rewritten link still has both a delegate id and an owner id. The
		// names of all participant links owned by that owner are merged into the trust name of the
		// owner's own runtime link and historic link.
		if(WfUtils.isNotEmpty(identityLinkEntity.getDelegateId()) && WfUtils.isNotEmpty(identityLinkEntity.getOwnerId())) {
			QFilter trusteeQFilter1 = new QFilter("taskid", "=", taskId);
			QFilter trusteeQFilter2 = new QFilter("ownerid", "=", identityLinkEntity.getOwnerId());
			QFilter trusteeQFilter3 = new QFilter("type", "=", "participant");
			QFilter[] trusteeQFilters = {trusteeQFilter1,trusteeQFilter2,trusteeQFilter3};
			List<IdentityLinkEntity> trusteeIdentityLinkEntitys = identityLinkEntityManager.findByQueryFilters(trusteeQFilters);

			List<ILocaleString> name  = new ArrayList<ILocaleString>(trusteeIdentityLinkEntitys.size());
			List<ILocaleString> nameFormat  = new ArrayList<ILocaleString>(trusteeIdentityLinkEntitys.size());
			for(IdentityLinkEntity trusteeIdentityLinkEntity:trusteeIdentityLinkEntitys) {
				name.add(trusteeIdentityLinkEntity.getUserName());
				nameFormat.add(trusteeIdentityLinkEntity.getUserNameFormatter());
			}
			// Only the first matching owner link in each table is updated. When nothing matches,
			// that table is left unchanged.
			List<IdentityLinkEntity> owerIdentityLinkEntitys = identityLinkEntityManager.findByQueryFilters(owerQFilters);
			if(owerIdentityLinkEntitys!=null && !owerIdentityLinkEntitys.isEmpty()) {
				IdentityLinkEntity owerIdentityLinkEntity = owerIdentityLinkEntitys.get(0);
				owerIdentityLinkEntity.setTrustName(WfMultiLangUtils.getFormatMergeValue(name));
				owerIdentityLinkEntity.setTrustNameFormat(WfMultiLangUtils.getFormatMergeValue(nameFormat));
				identityLinkEntityManager.update(owerIdentityLinkEntity);
			}
			List<HistoricIdentityLinkEntity> owerHisIdentityLinkEntitys  = historicIdentityLinkEntityManager.findByQueryFilters(owerQFilters);
			if(owerHisIdentityLinkEntitys!=null && !owerHisIdentityLinkEntitys.isEmpty()) {
				HistoricIdentityLinkEntity owerHisIdentityLinkEntity = owerHisIdentityLinkEntitys.get(0);
				owerHisIdentityLinkEntity.setTrustName(WfMultiLangUtils.getFormatMergeValue(name));
				owerHisIdentityLinkEntity.setTrustNameFormat(WfMultiLangUtils.getFormatMergeValue(nameFormat));
				historicIdentityLinkEntityManager.update(owerHisIdentityLinkEntity);
			}
		}

		//更新名称
		commandContext.getTaskEntityManager().updateTaskParticipantName(taskId,transferId,ownerId);

		// 更新云之家任务分组成员列表
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, taskEntity,transferId,ownerId);

		// 撤回的不是最早的转交记录时, 为原办理人插入pass类型的任务关系
		if (deleteTaskHandleLogIds.size() != entitiesSize) {
				TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId,
					"pass");
		}
		
		//处理其余数据
		dealWithOtherData(commandContext,transferId);

		// 根据taskId,transferId,type删除WfRuleTaskRelation
		TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transferId, "priority");

		List<Long> userIds = new ArrayList<Long>();
		userIds.add(transferId);

		// The receiver loses the to-do and the withdrawer gets a withdraw-transfer to-do in its
		// place.
		commandContext.getMessageService().deleteToDo(taskId, userIds);

		List<Long> ownerIds = new ArrayList<Long>();
		ownerIds.add(ownerId);
		commandContext.getMessageService().createWithdrawTransferToDo(taskId, ownerIds);

		ActivitiEventDispatcher eventDispatcher = commandContext.getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			Map<String, Long> param = new HashMap<String, Long>();
			param.put("taskId", taskId);
			// In this entity event, ownerId carries the receiver and withdrawerId the withdrawer.
			// This differs from eventMap, where ownerId is the withdrawer.
			param.put("ownerId", transferId);
			param.put("withdrawerId", ownerId);
			eventDispatcher.dispatchEvent(
					ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_WITHDRAWTRANSFER, param));
		}

		// 业务事件参数
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		eventMap.put("taskId", taskId);
		eventMap.put("ownerId", ownerId);
		eventMap.put("busKey", task.getBusinessKey());
		eventMap.put("billNo", task.getBillNo());
		eventMap.put("entityNum", task.getEntityNumber());
		eventMap.put("transferId", transferId);
		// Business tasks stop here. The payload is filled, but no task listener is scheduled.
		if (task.isBizTask()){
			return;
		}
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
		String activitiId = task.getTaskDefinitionKey();
		// The approverModify task listeners run only once the command context closes. They use the
		// process, activity key and task captured by this call.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
			@Override
			public void closed(CommandContext commandContext) {
				commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
					.executeTaskListeners((UserTask) process.getFlowElement(activitiId),task,"approverModify",
						TaskListenerInvocationType.NOTWITHDRAW);
			}
		});

	}

	/**
	 * 处理其余数据
	 * @param commandContext
	 * @param transferId
	 */
	private void dealWithOtherData(CommandContext commandContext, Long transferId){

	}

	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		// The time comes from the engine clock, not from the system time.
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("withdraw");
		// The log's owner is the current request user, not the ownerId given to the command. A
		// non-numeric user id throws NumberFormatException.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回转交任务","WithdrawTansferTaskCmd_2","bos-wf-engine"));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

}
