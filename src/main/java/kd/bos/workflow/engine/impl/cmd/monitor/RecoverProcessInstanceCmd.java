/*
 * Reactivates a suspended process instance through the management service, then runs an optional
 * after-activation callback. The process instance id wins when WfUtils.isNotEmpty accepts it;
 * otherwise the dead-letter job id is used. When the suspend configuration names a callback class,
 * a SuspendInfo is built from the matching record and passed to that class. The record is the
 * historic process instance or the dead-letter job, chosen by the same precedence, and the current
 * user id is added. execute always returns null.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.workflow.api.SuspendInfo;
import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 
 * 恢复处理
 *
 */
public class RecoverProcessInstanceCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = -8205191735752830825L;
	private Long deadLetterJobId;
	private Long processInstanceId;

	public RecoverProcessInstanceCmd(Long deadLetterJobId, Long processInstanceId) {
		this.deadLetterJobId = deadLetterJobId;
		this.processInstanceId = processInstanceId;
	}
	
	@Override
	public String execute(CommandContext commandContext) {
		// Only both ids being null is rejected here. If a non-null id still fails
		// WfUtils.isNotEmpty, neither activation branch runs, but afterActiveProcess is still
		// called.
		if (deadLetterJobId == null && processInstanceId == null) {
			throw new WFIllegalArgumentException("deadLetterJobId And processInstanceId is null");
		}
		ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
		// When both ids are given, the process instance id is used and the dead-letter job id is
		// ignored.
		if (WfUtils.isNotEmpty(processInstanceId)) {
			processEngineConfiguration.getManagementService()
					.activateProcessInstanceByProcessInstanceId(processInstanceId);
		} else if (WfUtils.isNotEmpty(deadLetterJobId)) {
			processEngineConfiguration.getManagementService().activateProcessInstanceByDeadLetterJob(deadLetterJobId);
		}
		// The callback is invoked only after the activation call has returned.
		afterActiveProcess(commandContext);
		return null;
	}

    /**
     * 设置恢复运行回调
     * @param commandContext
     */
    private void afterActiveProcess(CommandContext commandContext){
        // An empty class name means no callback is configured, so no SuspendInfo is built and no
        // entity lookups are made.
        String className = WfSuspendUtil.getSuspendConfigInfo(ExtItfCallerType.AFTERACTIVEPROCESS);
        if(WfUtils.isNotEmpty(className)){
            SuspendInfo suspendInfo = bulidSuspendInfo(commandContext);
            WfSuspendUtil.invokeExtItfMethod(suspendInfo, ExtItfCallerType.AFTERACTIVEPROCESS, className);
        }
    }

	/**
	 * 构建流程相关信息
	 * @param commandContext
	 * @return
	 */
	private SuspendInfo bulidSuspendInfo(CommandContext commandContext){
		SuspendInfo suspendInfo = new SuspendInfo();
		// Uses the same precedence as execute, so the callback describes the instance that was
		// activated. Only the dead-letter branch fills in element id and error message; the
		// process-instance branch leaves them unset.
		if(WfUtils.isNotEmpty(processInstanceId)){
			HistoricProcessInstanceEntity hiEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
			suspendInfo.setProcessInstanceId(processInstanceId);
			suspendInfo.setProcessDefinitionId(hiEntity.getProcessDefinitionId());
			suspendInfo.setBusinessKey(hiEntity.getBusinessKey());
			suspendInfo.setEntityNumber(hiEntity.getEntitynumber());
		}else if(WfUtils.isNotEmpty(deadLetterJobId)){
			DeadLetterJobEntity deadLetterJob = commandContext.getDeadLetterJobEntityManager().findById(deadLetterJobId);
			suspendInfo.setProcessInstanceId(deadLetterJob.getProcessInstanceId());
			suspendInfo.setProcessDefinitionId(deadLetterJob.getProcessDefinitionId());
			suspendInfo.setBusinessKey(deadLetterJob.getBusinessKey());
			suspendInfo.setEntityNumber(deadLetterJob.getEntityNumber());
			suspendInfo.setElementId(deadLetterJob.getElementId());
			suspendInfo.setErrMsg(deadLetterJob.getExceptionMessage());
		}
		// Set on both branches from the current request context, even when neither id branch ran.
		suspendInfo.setUserId(RequestContext.get().getCurrUserId());
		return suspendInfo;
	}
}
