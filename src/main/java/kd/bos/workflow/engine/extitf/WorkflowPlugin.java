/*
 * Default implementation of the workflow and event-service plugin interfaces, marked as the script
 * object WorkflowPlugin, with all methods but canWithdraw marked KSInsertMethod. Each method
 * either returns a fixed neutral value or defers to the interface default, so a subclass overrides
 * only the hooks it needs. The fixed values differ: some are null, some empty, and validate is
 * true.
 */
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.annotations.KSInsertMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IBusinessContext;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;

/**
 * 工作流插件 （KSObject）
 */
@KSObject(name = "WorkflowPlugin")
public class WorkflowPlugin implements IWorkflowPlugin, IEventServicePlugin {

	/***
	 * 计算节点执行人
	 * 
	 * @param execution
	 * @return
	 */
	@KSInsertMethod
	public List<Long> calcUserIds(AgentExecution execution) {
		// No users are computed by default, and callers get null rather than an empty list.
		return null;
	}

	/***
	 * 审批节点执行人过滤器
	 * 
	 * @param execution
	 * @return
	 */
	@KSInsertMethod
	public List<Long> filterParticipant(AgentExecution execution, List<Long> users) {
		// The default returns a new empty list, not the users passed in, so none of them are kept.
		return new ArrayList<Long>();
	}

	@KSInsertMethod
	public boolean hasTrueCondition(AgentExecution execution) {
		// By default no condition is reported true.
		return false;
	}

	@KSInsertMethod
	public void notify(AgentExecution execution) {
		// notify, notifyByWithdraw and formatFlowRecord defer to the IWorkflowPlugin defaults,
		// while formatFlowRecords returns null.
		IWorkflowPlugin.super.notify(execution);
	}

	@KSInsertMethod
	public void notifyByWithdraw(AgentExecution execution) {
		IWorkflowPlugin.super.notifyByWithdraw(execution);
	}

	@KSInsertMethod
	public IApprovalRecordItem formatFlowRecord(IApprovalRecordItem record) {
		return IWorkflowPlugin.super.formatFlowRecord(record);
	}

	@KSInsertMethod
	public IApprovalRecordItem formatFlowRecords(IApprovalRecordItem record) {
		return null;
	}

	@KSInsertMethod
	public String parseBillSubject(AgentExecution execution, String locale) {
		// The default subject is empty whatever the locale.
		return "";
	}

	@KSInsertMethod
	public Long getExpireTime(AgentExecution execution) {
		return null;
	}

	@KSInsertMethod
	public boolean validate(DynamicObject dataEntity, Map<String, Object> notSavedDataMap) {
		// Validation passes by default without reading either argument.
		return true;
	}

	/**
	 * 任务处理后事件处理，无返回值
	 * 
	 * @param agentTask
	 * @param evtName
	 * @param customParams
	 */
	@KSInsertMethod
	public void afterHandleTask(AgentTask agentTask, String evtName, Map<String, Object> customParams) {

	}

	/**
	 * 获取推送状态信息
	 */
	@KSInsertMethod
	public String[] getPushStatusInfo(String entityNumber, String billNo) {
		return null;
	}

	/**
	 * 获取单据权限
	 */
	@KSInsertMethod
	public Map<Object, Boolean> getBillPermissions(long userId, String entityNumber, List<Object> bills) {
		// Returns null, not an empty map, unless overridden.
		return null;
	}

	@KSInsertMethod
	@Override
	public Object handleEvent(KDBizEvent event) {
		// handleEvent and getJointAuditResult likewise defer to their interface defaults.
		return IEventServicePlugin.super.handleEvent(event);
	}

	/**
	 * The only method here without KSInsertMethod.
	 */
	@Override
	public boolean canWithdraw(IBusinessContext businessContext) {
		return IWorkflowPlugin.super.canWithdraw(businessContext);
	}

    @KSInsertMethod
	@Override
	public CustomizedAuditResult getJointAuditResult(AgentExecution execution, JointResultInfo jointResultInfo) {
		return IWorkflowPlugin.super.getJointAuditResult(execution, jointResultInfo);
	}
}
