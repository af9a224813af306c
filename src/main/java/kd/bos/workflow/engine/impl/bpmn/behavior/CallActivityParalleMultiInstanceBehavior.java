/*
 * Runs a call activity as a parallel multi-instance node and adds three things to
 * ParallelMultiInstanceBehavior: a skip check, a leave comment and delete reasons driven by the
 * parent process. createInstances asks DynamicFlowUtil whether the node should be skipped; if it
 * should, the method only writes history and creates no instances. handleTaskLeave builds and
 * inserts a message comment that describes how the child process ended, reading process variables
 * set on the executions. getCallActivityDeleteReason turns the parent's dynamic-operation type
 * into a fixed English reason and otherwise falls back to the parent class.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

public class CallActivityParalleMultiInstanceBehavior extends ParallelMultiInstanceBehavior {
	public CallActivityParalleMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior originalActivityBehavior) {
		super(activity, originalActivityBehavior);
	}
	
	@Override
	protected int createInstances(DelegateExecution execution) {
		// Both this cast and the cast in getSkipInfo require an ExecutionEntity whose current flow
		// element is a CallActivity.
		SkipInfo skipInfo = getSkipInfo((ExecutionEntity) execution);
		if (skipInfo.isSkip()) {
			// A skipped node still gets a history start record, followed by its execution type and
			// skip reason, and returning 0 creates no child instances.
			Context.getCommandContext().getHistoryManager().recordActivityStart((ExecutionEntity) execution);	
			Context.getCommandContext().getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, skipInfo.getExecutionType(), skipInfo.getSkipReason());	
			return 0;
		}
		else {
			return super.createInstances(execution);	
		}
	}
	
	private SkipInfo getSkipInfo(ExecutionEntity execution) {
		CallActivity callActivity = (CallActivity) execution.getCurrentFlowElement();
		// No second argument is supplied, so the skip decision rests on the call activity and the
		// execution alone.
		return DynamicFlowUtil.isSkipTask(callActivity, null, execution);
	}
	
	/**
	 * Records the child process outcome as a "message" comment on this activity, using the
	 * instance's next step number and the called process name as the activity name, and returns
	 * null rather than a task.
	 */
	@Override
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
		CallActivity callActivity = (CallActivity) executionToUse.getCurrentFlowElement();
		CommandContext commandContext = Context.getCommandContext();
		CommentEntity comment = commandContext.getCommentEntityManager().create();
		comment.setActivityId(executionToUse.getCurrentActivityId());
		comment.setType("message");
		comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		comment.setProcessInstanceId(executionToUse.getProcessInstanceId());
		comment.setStep(commandContext.getCommentEntityManager().calculateStep(executionToUse.getProcessInstanceId()));
		comment.setActivityName(callActivity.getCallProcessName());
		
		// 获取子流程实例id，不为空放置到评论记录
		Long callProcessInstId = (Long) execution
				.getVariable(String.format("%s.%s", execution.getCurrentActivityId(), "subProcessInstanceId"));
		// The child instance id is read from execution, not executionToUse, under
		// "<activityId>.subProcessInstanceId"; for example, activity id CallActivity1 gives
		// "CallActivity1.subProcessInstanceId".
		if (WfUtils.isNotEmpty(callProcessInstId)) {
			comment.setSubProcessInstanceId(callProcessInstId);
		}
		Object subProcessResult = executionToUse.getVariable(VariableConstants.SUBPROCESSRESULT);// 获取子流程审批结果
		if (subProcessResult == null) {
			// When the plain result variable is absent on executionToUse, the result stored under
			// the call activity id, an underscore and the SUBPROCESSRESULT name is used instead.
			subProcessResult = executionToUse.getVariable(String.format("%s_%s", callActivity.getId(), VariableConstants.SUBPROCESSRESULT));// 获取子流程审批结果
		}
		ILocaleString message = null;
		// With no result at all, the comment tells the user to contact the administrator; a result
		// outside the listed cases leaves message null, and the comment is still inserted.
		if (subProcessResult == null) {
			message = WfUtils.getPromptWordLocaleString("子流程没有返回结果，请联系管理员。", "CallActivityParalleMultiInstanceBehavior_0", "bos-wf-engine");
		} else {
			// Results are matched by their string form against approve, reject and the
			// HistoryConstants end types, and each match gives a localized prompt from the
			// bos-wf-engine resources.
			switch (subProcessResult.toString()) {
				case "approve":
					message = WfUtils.getPromptWordLocaleString("子流程审批通过。", "CallActivityParalleMultiInstanceBehavior_1", "bos-wf-engine");
					break;
				case "reject":
					message = WfUtils.getPromptWordLocaleString("子流程审批不通过。", "CallActivityParalleMultiInstanceBehavior_2", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_SUBMITWITHDRAW: // 撤回
					message = WfUtils.getPromptWordLocaleString("子流程由于撤回删除了。", "CallActivityParalleMultiInstanceBehavior_3", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_AUDITABORT: // 审批终止
					message = WfUtils.getPromptWordLocaleString("子流程被审批终止了。", "CallActivityParalleMultiInstanceBehavior_4", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_FORCEABORT: // 强制终止
					message = WfUtils.getPromptWordLocaleString("子流程被管理员强制终止了。", "CallActivityParalleMultiInstanceBehavior_5", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_BILLEXCEPABORT: // 例外终止
					message = WfUtils.getPromptWordLocaleString("子流程由于单据例外终止了。", "CallActivityParalleMultiInstanceBehavior_6", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_BILLABORT: // 整单撤回
					message = WfUtils.getPromptWordLocaleString("子流程被整单撤回了。", "CallActivityParalleMultiInstanceBehavior_7", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_ABORTBYREJECTTOPARENTPROCESS: // 驳回至父流程
					message = ResManager.getLocaleString("子流程因驳回至父流程而终止。", "CallActivityParalleMultiInstanceBehavior_8", "bos-wf-engine");
					break;
				case HistoryConstants.ENDTYPE_ABORTBYPARENTPROCABORT: // 父流程终止而终止
					message = ResManager.getLocaleString("子流程因父流程终止而终止。", "CallActivityParalleMultiInstanceBehavior_9", "bos-wf-engine");
					break;
				default:
					break;
			}
		}
		// Stored local to executionToUse, this marks the call activity as the last handled node.
		executionToUse.setVariableLocal(VariableConstants.LASTUSERDEALNODE, callActivity.getId());
		comment.setMessage(message);
		commandContext.getCommentEntityManager().insert(comment);
		return null;
	}

	/**
	 * Child processes deleted because of a parent jump, force abort, bill abort or bill-withdraw
	 * jump get a fixed English reason taken from the parent execution's DYNTYPE variable; any
	 * other or missing type uses the inherited reason.
	 */
	@Override
	protected String getCallActivityDeleteReason(ExecutionEntity parentExecution, ExecutionEntity childExecution) {
		Object dynType = parentExecution.getVariable(VariableConstants.DYNTYPE);
		if (dynType != null) {
			String type = dynType.toString();
			switch (type) {
			case VariableConstants.DYNTYPE_JUMP:
				return "parent process jump";
			case VariableConstants.DYNTYPE_FORCEABORT:
				return "parent process abort";
			case VariableConstants.DYNTYPE_BILLABORT:
				return "parent process enforce withdraw";
			case VariableConstants.DYNTYPE_BILLWITHDRAWJUMP:
				return "parent process billWithdraw enforceJump to firstUserNode";
			}
		}
		return super.getCallActivityDeleteReason(parentExecution, childExecution);
	}
}
