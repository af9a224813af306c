/*
 * Checks whether a process instance is in a state that allows a withdraw and reports the first
 * blocking condition as a localized message. validate delegates to validateContinueState, which
 * tests in a fixed order: missing instance, business-flow type, suspension, pending async or retry
 * work, and a recorded boundary-error node. An empty string means nothing blocks, and the result
 * stays successful. The pending-work test uses RuntimeUtil keyed by business key when one was
 * supplied; otherwise it uses this class's job and timer-job queries keyed by process instance id.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class ContinueStateWithdrawValidator implements IWithdrawValidate {
	private ExecutionEntity procInst;
	/**
	 * Stays null with the one-argument constructor, which sends the pending-work check down the
	 * process-instance-id path.
	 */
	private String businessKey;

	public ContinueStateWithdrawValidator(ExecutionEntity procInst) {
		this.procInst = procInst;
	}
	
	public ContinueStateWithdrawValidator(ExecutionEntity procInst, String businessKey) {
		this.procInst = procInst;
		this.businessKey = businessKey;
	}

	@Override
	public WithdrawValidateRet validate(CommandContext commandContext) {
		// Starts as a success with empty info and is only overwritten when validateContinueState
		// returns non-empty text.
		WithdrawValidateRet ret = new WithdrawValidateRet(true, "");
		String errorInfo = validateContinueState(commandContext, procInst);
		if (WfUtils.isNotEmpty(errorInfo)) {
			ret.setSuccess(false);
			ret.setErrorInfo(errorInfo);
		}
		
		return ret;
	}
	
	private String validateContinueState(CommandContext commandContext, ExecutionEntity procInst) {
		// Must come first because every later check dereferences procInst.
		if (procInst == null) {
            return ResManager.loadKDString("未找到运行的流程，此流程已经结束。", "UpgradeWithdrawTaskCmd2_2", "bos-wf-engine");
        }
		if (ProcessType.BizFlow.name().equals(procInst.getProcessType())) {
			return ResManager.loadKDString("业务流不支持撤回。", "UpgradeWithdrawTaskCmd2_1", "bos-wf-engine");
		}
        if (ManagementConstants.SUSPENDED.getStateCode().equals(procInst.getSuspensionState())) {
            return ResManager.loadKDString("流程已挂起。", "UpgradeWithdrawTaskCmd2_3", "bos-wf-engine");
        }

		// A business key takes precedence; the local job scan runs only when it is null or empty.
		if (WfUtils.isNotEmpty(businessKey)) {
			if (RuntimeUtil.isRunning(commandContext, businessKey) || RuntimeUtil.isRetring(commandContext, businessKey)) {
	            return ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd2_4", "bos-wf-engine");
	        }
		} else {
			if (isRunning(commandContext, procInst.getProcessInstanceId())
					|| isRetring(commandContext, procInst.getProcessInstanceId())) {
	            return ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd2_4", "bos-wf-engine");
	        }
		}

		// A non-empty local value under ENTER_BOUNDARYERROR_NODEID means the instance has entered
		// an error boundary branch.
		if (WfUtils.isNotEmptyString(procInst.getVariableLocal(VariableConstants.ENTER_BOUNDARYERROR_NODEID))) {
			return ResManager.loadKDString("流程已进入异常分支，不能撤回。", "UpgradeWithdrawTaskCmd2_5", "bos-wf-engine");
		}
		// An empty string is the pass signal that validate tests with WfUtils.isNotEmpty.
		return "";
	}



	/**
	 * Loads every job of the instance and returns true on the first whose handler type
	 * isRunningJob accepts; a null or empty list yields false.
	 */
	public boolean isRunning(CommandContext commandContext, Long processInstanceId) {
				List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
				if(jobs != null && !jobs.isEmpty()){
					for (JobEntity job : jobs) {
						if(isRunningJob(job.getJobHandlerType())){
							return true;
						}
					}
				}
				return false;
			}
			
			/**
			 * Same scan as isRunning but over timer jobs, whose matching handler types are treated
			 * as pending retries.
			 */
			public boolean isRetring(CommandContext commandContext, Long processInstanceId) {
				List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
				if(timerJobs != null && !timerJobs.isEmpty()){
					for (TimerJobEntity timer : timerJobs) {
						if(isRunningJob(timer.getJobHandlerType())){
							return true;
						}
					}
				}
				return false;
			}
			
			/**
			 * Case-insensitive match against eight handler type names; a null type matches none
			 * because equalsIgnoreCase(null) is false.
			 */
			public boolean isRunningJob(String type){
				return "async-continuation".equalsIgnoreCase(type) || "async-trigger".equalsIgnoreCase(type) || "start-process-event".equalsIgnoreCase(type)
					   || "execute-behavior".equalsIgnoreCase(type) || "async-executionConversion".equalsIgnoreCase(type) || "start-callactivity-event".equalsIgnoreCase(type)
					    || "async-compensationTaskJob".equalsIgnoreCase(type) || "multi-async-continuation".equalsIgnoreCase(type);
			}

}
