/*
 * Suspends or activates one process instance and carries the change up or down the call hierarchy.
 * execute reads the instance's super execution first. It then either suspends, or logs the
 * operation and activates. In both cases it calls an optional configured extension class and fires
 * an engine event. When the parent execution exists, sits on a CallActivity and is in the opposite
 * state, the parent instance is switched; otherwise every unfinished child instance is switched.
 * Extension info and event data come from the historic instance record.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.SuspendInfo;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 挂起/激活流程实例
 */
public class SuspendOrActiveProcessCmd implements Command<Void> {

	protected Long processInstanceId;
	protected boolean suspend;// 是否为挂起
	/**
	 * Passed to the suspension commands and reported as the error message in extension info; the
	 * two-argument constructor fills it with a fixed localized prompt.
	 */
	protected final ILocaleString suspendReason;
	protected String errorType = null;// 挂起类型

	/**
	 * Only these columns are loaded when execute reads the instance's execution.
	 */
	protected String fields = String.format("%s, %s, %s", "suspensionState"
			, "activityId", "superExecutionId");

	/**
	 * errorType stays null here, so suspension takes the SuspendProcessInstanceCmd path that
	 * carries no reason.
	 */
	public SuspendOrActiveProcessCmd(Long processInstanceId, boolean suspend) {
		this.processInstanceId = processInstanceId;
		this.suspend = suspend;
		this.suspendReason = WfUtils.getPromptWordLocaleString("被父流程手动挂起", "SuspendOrActivateSubProcessInstanceCmd_1", "bos-wf-engine");
	}

	/**
	 * A non-empty errorType makes suspendProcess pass this reason and type to
	 * SuspendProcessInstanceCmd.
	 */
	public SuspendOrActiveProcessCmd(Long processInstanceId, boolean suspend, ILocaleString suspendReason, String errorType) {
		this.processInstanceId = processInstanceId;
		this.suspend = suspend;
		this.suspendReason = suspendReason;
		this.errorType = errorType;
	}

	/**
	 * The super execution is fetched before any state change, so the cascade choice reflects the
	 * parent as it was. Only activation writes an operation log here, and it does so before
	 * activating.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		// 父流程实例执行实例
		ExecutionEntity superExecution = new GetSingleEntityCmd<ExecutionEntity>(processInstanceId,
				"wf_execution", fields).execute(commandContext).getSuperExecution();
		if (suspend) {// 挂起
			suspendProcess(commandContext, superExecution);
			afterSuspendOrActiveProcess(commandContext, ExtItfCallerType.AFTERSUSPENDPROCESS);
			sendEvent(commandContext, "wf.AfterProcessManSuspendEvent");
		}else {// 激活
			// 记录激活日志
			saveOperationLog(commandContext);
			activeProcess(commandContext, superExecution);
			afterSuspendOrActiveProcess(commandContext, ExtItfCallerType.AFTERACTIVEPROCESS);
			sendEvent(commandContext, "wf.AfterProcessManActivateEvent");
		}
		return null;
	}
	
	
	/**
	 * Looks up the extension class configured for this caller type; only if one exists is
	 * SuspendInfo built and the class invoked.
	 */
	private void afterSuspendOrActiveProcess(CommandContext commandContext,ExtItfCallerType type) {
		String className = WfSuspendUtil.getSuspendConfigInfo(type);
		if (WfUtils.isNotEmpty(className)) {
			SuspendInfo suspendInfo =  buildSuspendInfo(commandContext);
			WfSuspendUtil.invokeExtItfMethod(suspendInfo,type,className);
		}
	}
	
	/**
	 * Returns at once unless the BEC event dispatcher is enabled. Distinct activity ids of the
	 * child executions are joined with commas into currentNodeId, for example executions on A, B,
	 * A give "A,B"; with no executions it stays empty. The event fires only when the historic
	 * instance exists.
	 */
	private void sendEvent(CommandContext commandContext, String eventCode) {
		if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			return;
		}
		HistoricProcessInstanceEntity hiEntity = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(processInstanceId);
		// 获取当前节点
		List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(processInstanceId);
		String currentNodeId = "";
		if (executionList != null && executionList.size() > 0) {
			Map<String, String> currentNodeIdMap = new HashMap<>(8);
			StringBuilder currentNodeIdBd = new StringBuilder();
			for (ExecutionEntity executionEntity : executionList) {
				if (!currentNodeIdMap.containsKey(executionEntity.getActivityId())) {
					currentNodeIdMap.put(executionEntity.getActivityId(), null);
					currentNodeIdBd.append(executionEntity.getActivityId()).append(",");
				}
			}
			currentNodeId = currentNodeIdBd.toString();
			// Drops the trailing comma; the non-empty list guarantees at least one id was
			// appended.
			currentNodeId = currentNodeId.substring(0, currentNodeId.length() - 1);
			currentNodeIdMap = null;
		}
		if (hiEntity != null) {
			Map<String, Object> map = new HashMap<>();
			map.put("currentNodeId", currentNodeId);
			new EventTriggerCmd(eventCode, hiEntity, map).execute(commandContext);
		}
	}

	/**
	 * The historic instance must exist, since its fields are read without a null check; the user
	 * id comes from the current request context.
	 */
	private SuspendInfo buildSuspendInfo(CommandContext commandContext) {
		HistoricProcessInstanceEntity hiEntity = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(processInstanceId);
		SuspendInfo suspendInfo = new SuspendInfo();
		suspendInfo.setProcessInstanceId(processInstanceId);
		suspendInfo.setProcessDefinitionId(hiEntity.getProcessDefinitionId());
		suspendInfo.setBusinessKey(hiEntity.getBusinessKey());
		suspendInfo.setEntityNumber(hiEntity.getEntitynumber());
		suspendInfo.setErrMsg(suspendReason.getLocaleValue());
		suspendInfo.setUserId(RequestContext.get().getCurrUserId());
		return suspendInfo;
	}

	/**
	 * Activates this instance first. If the parent execution is suspended and on a CallActivity,
	 * the parent instance is activated instead of the children; otherwise all unfinished children
	 * are activated.
	 */
	private void activeProcess(CommandContext commandContext, ExecutionEntity superExecution) {
		new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);

		// 父流程手动挂起会激活所有下层流程
		// 调用节点挂起也会将激活下层流程
		if (null == superExecution || !ManagementConstants.SUSPENDED.getStateCode().equals(superExecution.getSuspensionState())
				|| !(superExecution.getCurrentFlowElement() instanceof CallActivity)) {
			activateSubProcessInstance(commandContext);
		} else {
			new ActivateProcessInstanceCmd(superExecution.getProcessInstanceId()).execute(commandContext);
		}
	}

	/**
	 * The command with reason and type is used only when errorType is set. Children receive
	 * suspendReason without errorType, while a parent switched here receives neither.
	 */
	private void suspendProcess(CommandContext commandContext, ExecutionEntity superExecution) {
		if (WfUtils.isEmpty(this.errorType)) {
			new SuspendProcessInstanceCmd(processInstanceId).execute(commandContext);
		} else {
			new SuspendProcessInstanceCmd(processInstanceId, suspendReason, this.errorType).execute(commandContext);
		}

		// 父流程手动挂起会挂起所有下层流程
		// 调用节点挂起也会将挂起下层流程
		if (null == superExecution || !ManagementConstants.ACTIVE.getStateCode().equals(superExecution.getSuspensionState())
				|| !(superExecution.getCurrentFlowElement() instanceof CallActivity)) {
			suspendSubProcessInstance(commandContext);
		} else {
			new SuspendProcessInstanceCmd(superExecution.getProcessInstanceId()).execute(commandContext);
		}
	}

	/**
	 * 挂起子流程实例
	 */
	private void suspendSubProcessInstance(CommandContext commandContext) {
		List<HistoricProcessInstanceEntity> subProcessInstances = getSubProcessInstances(commandContext);
		if (subProcessInstances != null && !subProcessInstances.isEmpty()) {
			for (HistoricProcessInstanceEntity subProcess : subProcessInstances) {
				new SuspendProcessInstanceCmd(subProcess.getId(), suspendReason).execute(commandContext);
			}
		}
	}

	/**
	 * 激活子流程实例
	 */
	private void activateSubProcessInstance(CommandContext commandContext) {
		List<HistoricProcessInstanceEntity> subProcessInstances = getSubProcessInstances(commandContext);
		if (subProcessInstances != null && !subProcessInstances.isEmpty()) {
			for (HistoricProcessInstanceEntity subProcess : subProcessInstances) {
				new ActivateProcessInstanceCmd(subProcess.getId()).execute(commandContext);
			}
		}
	}

	/**
	 * 获取子流程实例
	 * 
	 * @return List<HistoricProcessInstanceEntity>
	 */
	private List<HistoricProcessInstanceEntity> getSubProcessInstances(CommandContext commandContext) {
		// Selects historic instances whose superProcessInstanceId is this instance and whose
		// endTime is null, so only unfinished direct children match.
		HistoricProcessInstanceEntityManager procInstEntityManager = commandContext
				.getHistoricProcessInstanceEntityManager();
		EntityQueryBuilder<HistoricProcessInstanceEntity> queryBuilder = procInstEntityManager.createQueryBuilder();
		queryBuilder.addFilter("superProcessInstanceId", processInstanceId)
				.addFilter("endTime", "is null", null);
		return procInstEntityManager.findByQueryBuilder(queryBuilder);
	}

	/**
	 * Records a TYPE_SUSPENDCANCEL operation log for this instance; it is called only on
	 * activation.
	 */
	private void saveOperationLog(CommandContext commandContext) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, processInstanceId, OperationLogEntityConstants.TYPE_SUSPENDCANCEL);
	}

}
